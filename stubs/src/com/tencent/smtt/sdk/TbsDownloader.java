// Stand-in for the Tencent X5 SDK (com.tencent.smtt), which no registry serves: only the members the app calls.
package com.tencent.smtt.sdk;

import android.content.Context;

/** X5 core download from Tencent's servers; the stand-in downloads nothing. */
public final class TbsDownloader {
    private TbsDownloader() {
    }

    public static void startDownload(Context context) {
    }
}
