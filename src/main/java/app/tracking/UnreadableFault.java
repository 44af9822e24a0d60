/*
 * FaultResult carrying a FaultKind. Two instances are equal when their kinds match, and the hash
 * follows the kind.
 */
package app.tracking;

public final class UnreadableFault implements FaultResult {
    public final FaultKind fault;
    public UnreadableFault(FaultKind fault) {
        this.fault = fault;
    }
    /**
     * Enum kinds compare by identity, so == matches exactly the same constant.
     */
    public final boolean equals(java.lang.Object o) {
        return this == o ||
                (o instanceof UnreadableFault) && this.fault == ((UnreadableFault)o).fault;
    }

    public final int hashCode() {
        return this.fault.hashCode();
    }

    public final java.lang.String toString() {
        return "Unreadable(fault=" + this.fault + ")";
    }
}
