/*
 * Version gate settings: minimum and latest build, store link and message, each with a default.
 */
package app.tracking

internal data class PolicyVersion(
    val minBuild: Long = 0L,
    val latestBuild: Long = 0L,
    val storeUrl: String = "https://play.google.com/store/apps/details?id=com.pelnetec.pelnetec_mobile",
    val message: String = ""
) {
    /**
     * Labels itself VersionPolicy.
     */
    override fun toString(): String =
        "VersionPolicy(minBuild=$minBuild, latestBuild=$latestBuild, storeUrl=$storeUrl, message=$message)"
}
