package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Optional;

/**
 * Receives the result of a background task; an empty Optional means no result.
 */
public interface MRGSAction<T> {
    void execute(Optional<T> result);
}
