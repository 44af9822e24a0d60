// Stand-in for Room's database holder lambda target (not in the served room-runtime 2.6.1): only the members this code calls.
package app.ops;

import app.database.Database;

public class DatabaseHolder {
    public Database database;
}
