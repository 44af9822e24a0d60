/*
 * Holds one recorded location sample with its position, motion, battery and capture metadata, plus
 * how many upload attempts it has had.
 */
package app.tracking

/**
 * Nullable fields may be absent for a sample, while provider, recordedAt, receivedAt and isMock
 * are always present. Data class equality compares all fields, including id and
 * uploadAttemptCount.
 */
data class LocationPoint(val id: Long, val clientUuid: String, val attendanceRecordId: String?, val employeeId: String?, val latitude: Double, val longitude: Double, val accuracy: Double?, val speed: Double?, val heading: Double?, val altitude: Double?, val isMoving: Boolean?, val batteryLevel: Double?, val batteryIsCharging: Boolean?, val provider: String, val recordedAt: String, val receivedAt: String, val isMock: Boolean, val elapsedRealtimeNanos: Long?, val accuracyFlag: String?, val accuracyBoundM: Double?, val capturePolicyVersion: Long?, val captureSessionId: String?, val uploadAttemptCount: Int) {
    /**
     * The custom text shortens latitude and longitude to lat and lng and lists every other field.
     */
    override fun toString(): String =
        "QueuedLocationPoint(id=$id, clientUuid=$clientUuid, attendanceRecordId=$attendanceRecordId, " +
            "employeeId=$employeeId, lat=$latitude, lng=$longitude, accuracy=$accuracy, speed=$speed, " +
            "heading=$heading, altitude=$altitude, isMoving=$isMoving, batteryLevel=$batteryLevel, " +
            "batteryIsCharging=$batteryIsCharging, provider=$provider, recordedAt=$recordedAt, " +
            "receivedAt=$receivedAt, isMock=$isMock, elapsedRealtimeNanos=$elapsedRealtimeNanos, " +
            "accuracyFlag=$accuracyFlag, accuracyBoundM=$accuracyBoundM, " +
            "capturePolicyVersion=$capturePolicyVersion, captureSessionId=$captureSessionId, " +
            "uploadAttemptCount=$uploadAttemptCount)"
}
