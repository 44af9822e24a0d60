/*
 * Holds a checkout's owner key, record, generation, coordinates, optional photo URL, timestamp and
 * store namespace.
 */
package app.tracking

data class PendingCheckout(
  val ownerKey: String,
  val attendanceRecordId: String,
  val generation: Long,
  val lat: Double,
  val lng: Double,
  val photoUrl: String?,
  val recordedAt: String?, val storeNamespace: String?)
