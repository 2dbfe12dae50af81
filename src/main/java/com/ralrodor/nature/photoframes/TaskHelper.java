/*
 * Runs doInBackground on a new plain thread, then posts onPostExecute with its result to the main
 * looper. An exception thrown in doInBackground ends the thread without calling onPostExecute.
 */
package com.ralrodor.nature.photoframes;

import android.os.Handler;
import android.os.Looper;

/** Runs a task off the UI thread and hands its result back on the main looper. */
public class TaskHelper {

    public interface TaskCallback<T> {
        T doInBackground();

        void onPostExecute(T result);
    }

    public static <T> void execute(TaskCallback<T> callback) {
        new Thread(() -> {
            T result = callback.doInBackground();
            new Handler(Looper.getMainLooper()).post(() -> callback.onPostExecute(result));
        }).start();
    }
}
