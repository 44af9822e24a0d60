// Stand-in for androidx.sqlite's SQLiteStatement (not in the served 2.4): only the members this code calls, bindBlob in its call site's (value, index) order.
package app.sqlite;

public interface SQLiteStatement {
    void bindNull(int index);

    void bindLong(int index, long value);

    void bindDouble(int index, double value);

    void bindText(int index, String value);

    void bindBlob(byte[] value, int index);
}
