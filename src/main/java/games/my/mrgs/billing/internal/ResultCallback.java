/*
 * Receives an asynchronous outcome: a value on success, an error otherwise.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

interface ResultCallback<T>
{
    void onSuccess(T result);

    void onFailed(MRGSError error);
}
