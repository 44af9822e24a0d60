// Stand-in for Room's binding statement wrapper (not in the served room-runtime 2.6.1): only the members this code calls.
package app.ops;

import app.sqlite.SQLiteStatement;

public class BindingStatement {
    public final SQLiteStatement statement;

    public BindingStatement(SQLiteStatement statement) { this.statement = statement; }
}
