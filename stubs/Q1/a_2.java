// Stand-in for androidx.sqlite's SQLiteConnection in its obfuscated form Q1.a_2 (not in the served 2.4): only the members this code calls.
package Q1;

public interface a_2 extends sqlitedriver.DbConnection {
    Statement X(String sql);

    interface Statement {
        void d(int index, long value);

        void u(int index, String value);

        void e(byte[] value, int index);

        boolean T();

        String G(int index);

        long getLong(int index);

        byte[] getBlob(int index);

        void reset();

        void close();
    }
}
