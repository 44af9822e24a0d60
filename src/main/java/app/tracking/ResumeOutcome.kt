package app.tracking

/**
 * What resuming an owner's tracking decided: tracking again, the resume superseded by a newer
 * epoch, generation or owner, or the shift still checking out or closing.
 */
enum class ResumeOutcome {
    TRACKING,
    SUPERSEDED,
    SUPERSEDED_OLD_CHECKOUT,
    CHECKOUT_STILL_PENDING,
    CLOSING_IN_PROGRESS,
    FAILED,
}
