// Stand-in for Huawei ML Kit image segmentation (not served): MLImageSegmentationAnalyzer; the whole frame is the foreground.
package com.huawei.hms.mlsdk.imgseg;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.IOException;

public class MLImageSegmentationAnalyzer {
    /** Returns an already completed task whose foreground is the frame's bitmap. */
    public Task<MLImageSegmentation> asyncAnalyseFrame(MLFrame frame) {
        return new Task<>(new MLImageSegmentation(frame.readBitmap()));
    }

    /** Holds nothing to release here. */
    public void stop() throws IOException {
    }
}
