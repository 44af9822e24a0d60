package app.tracking

/** Whether location capture can start, and what the settings flow last did about it. */
internal data class LocationReadiness(
    val ready: Boolean,
    val requiredStep: String?,
    val resolvable: Boolean,
    val pending: Boolean,
    val status: String,
)
