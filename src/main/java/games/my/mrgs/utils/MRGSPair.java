package games.my.mrgs.utils;

/**
 * Holds two references that cannot be reassigned. The objects they point to may still change.
 */
public class MRGSPair<F, S> {

    public final F first;

    public final S second;

    /**
     * Constructor for a Pair.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */
    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> MRGSPair<A, B> create(A a, B b) {
        return new MRGSPair<A, B>(a, b);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    private boolean objectsEquals(Object firObject, Object secObject) {
        return firObject == secObject || (firObject != null && firObject.equals(secObject));
    }

    /**
     * Checks the two objects for equality by delegating to their respective {@link Object#equals(Object)} methods.
     *
     * @param o the {@link MRGSPair} to which this one is to be checked for equality
     * @return true if the underlying objects of the Pair are both considered equals to the ones of another Pair.
     */
    @Override
    public boolean equals(Object o) {
        // Type arguments are not checked at runtime, so any two pairs with equal members are
        // equal.
        if (!(o instanceof MRGSPair<?, ?>))
            return false;

        MRGSPair<?, ?> p = (MRGSPair<?, ?>) o;
        return objectsEquals(p.first, first) && objectsEquals(p.second, second);
    }

    /**
     * Compute a hash code using the hash codes of the underlying objects
     *
     * @return a hashcode of the Pair
     */
    @Override
    public int hashCode() {
        int firstHashCode = (first == null) ? 0 : first.hashCode();
        int secondHashCode = (second == null) ? 0 : second.hashCode();

        // XOR makes (a, b) hash the same as (b, a), and any (x, x) hashes to 0.
        return firstHashCode ^ secondHashCode;
    }

    @Override
    public String toString() {
        return "Pair{" +
                first + " " + second +
                "}";
    }
}
