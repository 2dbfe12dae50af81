// Stand-in for Huawei HMF tasks (not served, comes with ML Kit): OnFailureListener.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
