/*
 * Snapshot of active, retained, pending and retiring store descriptors with a revision and a
 * creation flag.
 */
package app.tracking

internal data class StoreView(
  val active: StoreDescriptor,
  val retained: List<StoreDescriptor>,
  val pending: StoreDescriptor?,
  val revision: Long,
  val creationStarted: Boolean,
  val retiring: List<StoreDescriptor>,
) {
  /**
   * Each descriptor is serialized through its own toJson, lists become JSON arrays, and a missing
   * pending descriptor becomes JSON null.
   */
  fun toJson(): String =
    org.json.JSONObject()
      .put("active", active.toJson())
      .put("retained", org.json.JSONArray(retained.map { it.toJson() }))
      .put("pending", pending?.toJson() ?: org.json.JSONObject.NULL)
      .put("revision", revision)
      .put("creationStarted", creationStarted)
      .put("retiring", org.json.JSONArray(retiring.map { it.toJson() }))
      .toString()
}
