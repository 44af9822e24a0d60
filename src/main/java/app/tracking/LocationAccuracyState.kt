package app.tracking

/**
 * Verdict of one capture or survival check. wire is the value Dart and the stores see; UNKNOWN is
 * stored as no value at all.
 */
enum class LocationAccuracyState(val wire: String) {
    UNKNOWN("unknown"),
    VERIFIED_GRANTED("verified_granted"),
    SETTINGS_OPENED_UNVERIFIED("settings_opened_unverified"),
    NOT_APPLICABLE("not_applicable"),
    USER_ATTESTED("user_attested");

    fun toStorageValue(): String? = if (this == UNKNOWN) null else wire
}
