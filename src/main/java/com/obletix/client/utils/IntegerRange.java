/*
 * An integer range with optional inclusive bounds, where a null bound leaves that side open in
 * containsInteger. It has value equality, a matching hash and a bracketed text form.
 */
package com.obletix.client.utils;

public class IntegerRange {
    final Integer lowerBound;
    final Integer upperBound;

    private IntegerRange(Integer lowerBound, Integer upperBound) {
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * The bounds are stored as given, with no check that lower is at most upper.
     */
    public static IntegerRange inclusive(Integer lower, Integer upper) {
        return new IntegerRange(lower, upper);
    }

    public boolean isEmpty() {
        // True when both bounds are null or both hold the same value; inclusive(3, 3) and
        // inclusive(null, null) report empty, while inclusive(null, 3) does not.
        return (this.lowerBound == null && this.upperBound == null) ||
                (this.lowerBound != null && this.lowerBound.equals(this.upperBound));
    }

    public Integer lowerEndpoint() {
        return this.lowerBound;
    }

    public Integer upperEndpoint() {
        return this.upperBound;
    }

    public boolean containsInteger(int value) {
        // For example, inclusive(null, 5) contains -100 but not 7.
        return (this.lowerBound == null || value >= this.lowerBound) &&
               (this.upperBound == null || value <= this.upperBound);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj != null && obj.getClass() == getClass()) {
            IntegerRange range = (IntegerRange) obj;
            // These null checks ensure that in the final expression a bound is null on both sides
            // or on neither, so equals is never called on a null bound.
            if (lowerBound == null) {
                if (range.lowerBound != null) {
                    return false;
                }
            } else {
                if (range.lowerBound == null) {
                    return false;
                }
            }
            if (upperBound == null) {
                if (range.upperBound != null) {
                    return false;
                }
            } else {
                if (range.upperBound == null) {
                    return false;
                }
            }

            return (this.lowerBound == null && range.lowerBound == null || this.lowerBound.equals(range.lowerBound))
                    &&
                    (this.upperBound == null && range.upperBound == null || this.upperBound.equals(range.upperBound));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + getClass().hashCode();
        // A null bound hashes as the string null, which keeps equal ranges on equal hashes; the
        // class hash is mixed in as well.
        result = 37 * result + (this.lowerBound != null ? this.lowerBound.hashCode() : "null".hashCode());
        result = 37 * result + (this.upperBound != null ? this.upperBound.hashCode() : "null".hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(32);
        // For example, inclusive(1, null) prints as IntegerRange[1,null].
        buf.append(this.getClass().getSimpleName() + "[");
        buf.append(this.lowerBound);
        buf.append(',');
        buf.append(this.upperBound);
        buf.append(']');
        return buf.toString();
    }
}
