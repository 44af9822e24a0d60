package app.tracking

data class NativeTrackingSession(
    val attendanceRecordId: String,
    val tenantId: String,
    val employeeId: String,
    val employeeName: String,
    val apiBaseUrl: String,
    val accessToken: String,
    val refreshToken: String,
    val configJson: String,
    val installationId: String,
    val isDrainOnly: Boolean,
    val storeNamespace: String?,
    val refreshPredecessor: String?,
    val verifiedSubject: String?,
    val refreshPredecessors: List<String>,
) {
    /**
     * Queue owner is tenant, employee and installation only, so sessions differing just in tokens
     * share one owner.
     */
    val ownerKey: Credentials get() = Credentials(tenantId, employeeId, installationId)

    // Callers name the owner toKey() / owner(), the record recordId and the origin endpoint.
    fun toKey(): Credentials = ownerKey
    fun owner(): Credentials = ownerKey
    val recordId: String get() = attendanceRecordId
    val endpoint: String get() = apiBaseUrl
    // A drain-only session belongs to a shift that has ended.
    val ended: Boolean get() = isDrainOnly
    // Health events of a session are logged under its owner and its attendance record.
    fun logContext(): Credentials = ownerKey
    val sessionId: String get() = attendanceRecordId
}
