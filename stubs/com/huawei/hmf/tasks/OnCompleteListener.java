// Stand-in for Huawei HMF tasks (not served, comes with ML Kit): OnCompleteListener.
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
