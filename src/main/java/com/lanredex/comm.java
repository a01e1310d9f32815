package com.lanredex;

import android.os.Handler;
import android.os.Looper;

public class comm {

    /**
     * Runs the callback on the main thread, from whichever thread calls it.
     */
    public static void postMainThread(final GMInterface.MainTheardCallback callback) {
        // The callback always runs on a later main-loop turn, even when called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        });
    }
}
