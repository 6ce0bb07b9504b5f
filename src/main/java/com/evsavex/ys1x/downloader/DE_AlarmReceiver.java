package com.evsavex.ys1x.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * ************************************************
 * This Class is used to activate the service downloader
 * -------
 * Cette classe est utilisee pour activer le service de telechargement
 * <p>
 * ***************************************************
 */
public class DE_AlarmReceiver extends BroadcastReceiver {
    /**
     * Runs when the downloader alarm fires. DownloaderClientMarshaller decides whether
     * DE_DownloaderService actually needs to start.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // @see Google DownloaderClientMarshaller
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,
                    intent, DE_DownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed, and the receiver returns normally either way.
            e.printStackTrace();
        }

    }
}
