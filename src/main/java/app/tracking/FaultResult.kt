package app.tracking

/** Outcome of a fault check: FaultlessOutcome, UnreadableFault or Unavailable. */
interface FaultResult
