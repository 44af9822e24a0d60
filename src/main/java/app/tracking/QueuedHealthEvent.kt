/*
 * Holds one health event with its type, severity, timestamp and optional payload text.
 */
package app.tracking

data class QueuedHealthEvent(val id: Long, val clientUuid: String, val attendanceRecordId: String?, val employeeId: String?, val eventType: String, val severity: String, val recordedAt: String, val payload: String?)
