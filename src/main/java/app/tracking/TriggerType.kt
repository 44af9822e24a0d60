package app.tracking

/**
 * What brought the service up. flag names the survival policy flag that must be on before the
 * watchdog restarts tracking for this trigger; null always passes.
 */
enum class TriggerType(val wire: String, val flag: String?) {
    USER("user", null),
    WATCHDOG("watchdog", "watchdog"),
    BOOT("boot", "bootReceiver"),
    DEADLINE("deadline", null),
    PACKAGE_REPLACED("package_replaced", null),
    PENDING_INTENT_ACTIVITY("pending_intent_activity", "pendingIntentResurrection"),
    PENDING_INTENT_LOCATION("pending_intent_location", "pendingIntentResurrection");

    companion object {
        fun fromWire(wire: String?): TriggerType? = entries.firstOrNull { it.wire == wire }
    }
}
