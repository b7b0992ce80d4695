package games.my.mrgs.internal.functions;

/**
 * Supplies a value each time it is asked, such as the current time.
 */
public interface Provider<T> {
    T get();
}
