/*
 * A ResultReceiver that delivers on the handler given at construction and passes each code and
 * bundle to whichever Receiver is set; results that arrive while none is set are dropped.
 */
package com.evsavex.ys1x.downloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the results of DE_ExternalDownloaderService and hands each one to its Receiver.
 */
public class DE_ExternalAlarmReceiver extends ResultReceiver {

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public DE_ExternalAlarmReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
