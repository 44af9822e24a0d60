package location

/**
 * An owner's erase epoch taken when a capture or upload began. TrackingStorageHelper.isOwnerTokenCurrent
 * compares it with the in-memory counters of OwnerSequences; kind is the tag's source (1 = snapshot).
 */
class LocationTag(val epoch: Long, val ownerKey: String, val kind: Int)
