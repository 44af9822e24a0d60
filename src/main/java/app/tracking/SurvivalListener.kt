package app.tracking

/** Told once a session's survival verdicts were reported, with the checks that changed. */
fun interface SurvivalListener {
    fun onSurvivalReported(reason: String, checks: List<String>)
}
