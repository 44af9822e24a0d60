package app.tracking

import app.tracking.Credentials as QueueOwner

/**
 * Owner state snapshot; epoch must still match before any write uses it.
 */
data class OperationTicket(
  val owner: QueueOwner,
  val epoch: Long,
  val lifecycle: String,
  val attendanceRecordId: String?,
  val generation: Long?,
  val confirmationRecordId: String?, val storeNamespace: String?)
