/*
 * Exception listing excluded credential slot names, comma-joined into its message.
 */
package app.tracking

internal class CredentialRepairException(val excluded: List<String>) :
    Exception("tracking credential slots require repair: ${excluded.joinToString()}")
