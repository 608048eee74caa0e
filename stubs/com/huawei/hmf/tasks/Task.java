// Stand-in for com.huawei.hmf.tasks.Task (Huawei HMS, not served by the Maven registry): only the members the
// project calls. A task completes once, with a result or with an exception (see StandInTask).
package com.huawei.hmf.tasks;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    public abstract Exception getException();

    public abstract T getResult();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);
}
