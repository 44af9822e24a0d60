/*
 * Stateless FaultResult shared through the static instance field.
 */
package app.tracking;

public final class FaultlessOutcome implements FaultResult {
    public static final FaultlessOutcome instance = new FaultlessOutcome();
}
