/*
 * Plain holder of a FaultKind with value equality by kind. Its toString text matches
 * UnreadableFault's.
 */
package app.tracking;

public final class UnreadableFaultRecord {
    public final FaultKind fault;

    public UnreadableFaultRecord(FaultKind fault) {
        this.fault = fault;
    }

    public final boolean equals(Object o) {
        return this == o || (o instanceof UnreadableFaultRecord && this.fault == ((UnreadableFaultRecord)o).fault);
    }

    public final int hashCode() {
        return this.fault.hashCode();
    }

    public final java.lang.String toString() {
        return "Unreadable(fault=" + this.fault + ")";
    }

}
