package app.tracking

/**
 * Upkeep posted to the credential store's own thread. Kind 0 drops drain owners whose drain
 * record is gone.
 */
class CredentialTask(private val store: CredentialStore, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> store.cleanUpDrainedOwners()
        }
    }
}
