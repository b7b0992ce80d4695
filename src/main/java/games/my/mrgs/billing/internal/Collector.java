package games.my.mrgs.billing.internal;

/**
 * Collects a value asynchronously and reports it to the callback.
 */
interface Collector<T>
{
    void collect(ResultCallback<T> callback);
}
