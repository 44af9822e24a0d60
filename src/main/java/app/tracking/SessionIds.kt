package app.tracking

import java.util.UUID

/**
 * The value is fixed at object initialization, so every caller in the process reads the same id.
 */
object SessionIds {
    /** Random identifier generated once per process. */
    val instanceId: String = UUID.randomUUID().toString()
}
