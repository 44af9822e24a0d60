package cursors

import android.database.Cursor

// Nullable reads by column name; a missing column throws like getColumnIndexOrThrow.

fun Cursor.getStringOrNull(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

fun Cursor.getDoubleOrNull(column: String): Double? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getDouble(it) }

/** Booleans are stored as integers; any non-zero value is true. */
fun Cursor.getBooleanOrNull(column: String): Boolean? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) != 0 }
