package app.tracking

/** What became of one fix handed to PointRecorder. */
internal enum class PointAdmission { INSERTED, REFUSED_ERASED, NOT_WRITTEN }
