// Stand-in for Huawei's asynchronous Task (HMS is not served by any registry here): not the real
// SDK; the members the calling code polls.
package com.huawei.hmf.tasks;

public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();
}
