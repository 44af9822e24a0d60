/*
 * Value object for the retention limits: raw-data days, maximum local queue age in days and a
 * low-storage threshold in bytes. It compares, hashes and prints by those three fields only.
 */
package app.tracking;

public final class RetentionPolicy {

    public final int rawDays;
    public final int localQueueMaxAgeDays;
    public final long lowStorageBytes;

    public RetentionPolicy(int rawDays, int localQueueMaxAgeDays, long lowStorageBytes) {
        this.rawDays = rawDays;
        this.localQueueMaxAgeDays = localQueueMaxAgeDays;
        this.lowStorageBytes = lowStorageBytes;
    }

    /**
     * Equal only to another RetentionPolicy matching all three fields, checked in declaration
     * order.
     */
    public final boolean equals(java.lang.Object o) {
        if(this == o)
            return true;
        if(!(o instanceof RetentionPolicy))
            return false;
        RetentionPolicy l = (RetentionPolicy) o;

        if(this.rawDays != l.rawDays)
            return false;
        if (this.localQueueMaxAgeDays != l.localQueueMaxAgeDays) {
            return false;
        }
        return this.lowStorageBytes == l.lowStorageBytes;
    }

    /**
     * Hashes rawDays times 31 combined with localQueueMaxAgeDays, plus the Long hash of
     * lowStorageBytes. Equal policies therefore hash equally.
     */
    public final int hashCode() {
        int i = Integer.hashCode(this.rawDays) * 31;
        int hash = unnamed.HashCombiner.combine(localQueueMaxAgeDays, i, 31);
        return Long.hashCode(lowStorageBytes) + hash;
    }

    /**
     * Builds a field listing, letting HashCombiner.finish append the bytes and closing
     * parenthesis.
     */
    public final String toString() {
        int raw = this.rawDays;
        int queueAge = this.localQueueMaxAgeDays;
        long storage = this.lowStorageBytes;

        StringBuilder sb = new StringBuilder("RetentionPolicy(rawDays=");
        sb.append(raw);
        sb.append(", localQueueMaxAgeDays=");
        sb.append(queueAge);
        sb.append(", lowStorageBytes=");
        return unnamed.HashCombiner.finish(sb, storage, ")");
    }

}
