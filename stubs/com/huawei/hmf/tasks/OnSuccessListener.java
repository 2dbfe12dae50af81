// Stand-in for Huawei HMF tasks (not served, comes with ML Kit): OnSuccessListener.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
