package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the store's expansion downloader library: one progress report. Sizes are in bytes,
 * the time left in milliseconds and the speed in bytes per millisecond.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
