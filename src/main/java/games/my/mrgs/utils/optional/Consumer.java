package games.my.mrgs.utils.optional;

/**
 * Accepts one value and returns nothing.
 */
public interface Consumer<T> {
    void accept(T t);
}
