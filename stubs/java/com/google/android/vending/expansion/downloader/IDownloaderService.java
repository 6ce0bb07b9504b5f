package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * Stand-in for the store's expansion downloader library: the requests a client sends to the
 * download service.
 */
public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
