package com.welretia.cn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welretia.cn.sub.util.AdUtils;

/**
 * Downloads what a clicked ad offers (its "url" extra, e.g. an app package) into the app's cache,
 * off the main thread, one download per start. The ad views start it for download clicks.
 */
public class DownloadService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = intent == null ? null : intent.getStringExtra("url");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object path = AdUtils.downloadFile(DownloadService.this, url, 1);
                AdUtils.logInfo("download " + url + (path == null ? " failed" : " saved to " + path));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
