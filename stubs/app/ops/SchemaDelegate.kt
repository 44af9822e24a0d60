// Stand-in for Room's RoomOpenDelegate (not in the served 2.6.1): only the members this code calls.
package app.ops

import app.sqlite.SQLiteConnection

abstract class SchemaDelegate(val version: Int, val identityHash: String, val legacyHash: String) {
    class ValidationResult

    abstract fun onCreate(connection: SQLiteConnection)

    abstract fun onUpgrade(connection: SQLiteConnection)

    abstract fun onPreMigrate(connection: SQLiteConnection)

    abstract fun onPostMigrate(connection: SQLiteConnection)

    abstract fun onOpen(connection: SQLiteConnection)

    abstract fun onDestructiveMigration(connection: SQLiteConnection)

    abstract fun onValidateSchema(connection: SQLiteConnection): ValidationResult
}
