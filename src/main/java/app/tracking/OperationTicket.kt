/*
 * Value bundle of an owner, epoch, lifecycle, record identifiers and store namespace, which
 * OperationTask checks before writing.
 */
package app.tracking


data class OperationTicket(
  val owner: Credentials,
  val epoch: Long,
  val lifecycle: String,
  val attendanceRecordId: String?,
  val generation: Long?,
  val confirmationRecordId: String?, val storeNamespace: String?)
