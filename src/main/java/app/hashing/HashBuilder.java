/*
 * Builds an int hash by chaining addDouble calls from a start value of 1: each double's bits are
 * folded from 64 to 32 and mixed in as seed * 31 + value.
 */
package app.hashing;

public final class HashBuilder {

    public int hash = 1;

    public static int hashDouble(int hash, double value) {
        return hashLong(hash, Double.doubleToLongBits(value));
    }

    public static int hashLong(int hash, long value) {
        // Folds the high half into the low half, so bits 0x0000000100000002 give 1 ^ 2 = 3.
        return hashInt(hash, (int) (value ^ (value >>> 32)));
    }

    public static int hashInt(int seed, int value) {
        return seed * 31 + value;
    }

    public final HashBuilder addDouble(double value) {
        hash = hashDouble(hash, value);
        return this;
    }

    @Override
    public final int hashCode() {
        return hash;
    }
}
