// Stand-in for Huawei HMF tasks (not served, comes with ML Kit): Task, here always an already successful one.
package com.huawei.hmf.tasks;

/** Listeners run at once on the calling thread, since the task has already succeeded. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    /**
     * Never called here, while a real HMF task calls it on failure.
     */
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
