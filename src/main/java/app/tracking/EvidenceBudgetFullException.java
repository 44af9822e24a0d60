/*
 * Signals a full evidence budget with a fixed, unchecked state error message.
 */
package app.tracking;

public final class EvidenceBudgetFullException extends IllegalStateException {
    public EvidenceBudgetFullException() {
        super("unreported_evidence_budget_full");
    }
}
