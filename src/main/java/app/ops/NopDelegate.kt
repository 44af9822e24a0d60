/*
 * A SchemaDelegate that only passes a version, identity hash and legacy hash to its base class.
 * Every lifecycle callback throws IllegalStateException through error, so it must not be handed to
 * code that opens, migrates or validates a database.
 */
package app.ops

import app.sqlite.SQLiteConnection

public class NopDelegate(
    version: Int,
    identityHash: String,
    legacyHash: String,
) : SchemaDelegate(
    version = version,
    identityHash = identityHash,
    legacyHash = legacyHash
) {
    override fun onCreate(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    override fun onUpgrade(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    override fun onPreMigrate(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    override fun onPostMigrate(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    override fun onOpen(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    override fun onDestructiveMigration(connection: SQLiteConnection) {
        error("NOP delegate should never be called")
    }

    /**
     * error returns Nothing, so it satisfies the ValidationResult return type without building
     * one.
     */
    override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        error("NOP delegate should never be called")
    }
}
