/*
 * Callback that receives either a success value of type T or an error of type E.
 */
package games.my.mrgs.utils;

public interface OnResultCallback<T, E> {
    void onSuccess(T result);

    void onFailure(E error);
}
