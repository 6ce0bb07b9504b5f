/*
 * Downloads a list of files over HTTP into the app cache directory on the IntentService worker
 * thread and reports progress through a ResultReceiver that arrives with the intent.
 * onHandleIntent reads matched lists of file names, URLs and expected sizes. For each file it
 * sends STATUS_STARTED with the size and then calls downloadData, which streams the body to disk
 * and sends STATUS_RUNNING reports of bytes and elapsed time, or STATUS_ERROR with the exception
 * message. STATUS_FINISHED follows the last file. The receiver field is set in onHandleIntent
 * before any download, so downloadData relies on that order.
 */
package com.evsavex.ys1x.downloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * ************************************************
 * This Class is the downloader service, (runs as intentService)
 * -------
 * Cette classe est le service de telechargement, (tourne en intentService)
 * <p>
 * ***************************************************
 */
public class DE_ExternalDownloaderService extends IntentService {

    /**
     * Result codes sent to the receiver so it can tell the phases apart.
     */
    public final static int STATUS_ERROR = 0;
    public final static int STATUS_STARTED = 1;
    public final static int STATUS_RUNNING = 2;
    public final static int STATUS_FINISHED = 3;

    /**
     * Minimum milliseconds between progress reports, which gives about two reports per second on a
     * steady stream.
     */
    public final static int UPDATE_TIME_INTERVAL = 500;
    private ResultReceiver receiver;


    public DE_ExternalDownloaderService() {
        super(DE_ExternalDownloaderService.class.getName());
    }


    private void downloadData(String urlString, File outputFile) {
        final byte BUFFER[] = new byte[256 * 1024];

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        Bundle bundle = new Bundle();

        try {
            URL url = new URL(urlString);
            inputStream = url.openStream();
            outputStream = new FileOutputStream(outputFile);
            long lastTime = SystemClock.uptimeMillis();
            // byteSum counts only the bytes since the last report, not the file total.
            int length, byteSum = 0;

            while ((length = inputStream.read(BUFFER)) > 0) {
                outputStream.write(BUFFER, 0, length);
                byteSum += length;

                long currentTime = SystemClock.uptimeMillis();
                long timeSpent = currentTime - lastTime;

                // report the bytes read since the last report
                if (timeSpent >= UPDATE_TIME_INTERVAL) {
                    // Example: 300000 bytes read over 620 ms sends length=300000 and time=620,
                    // from which the receiver can work out a rate.
                    bundle.putInt("length", byteSum);
                    bundle.putLong("time", timeSpent);

                    receiver.send(STATUS_RUNNING, bundle);

                    // Restarting the window makes each report cover only the time since the
                    // previous one.
                    lastTime = currentTime;
                    byteSum = 0;
                }
            }
            // Sends the bytes left since the last report, even when that is zero, so the
            // receiver's running total matches the file.
            bundle.putInt("length", byteSum);
            bundle.putLong("time", SystemClock.uptimeMillis() - lastTime);
            receiver.send(STATUS_RUNNING, bundle);

        } catch (Exception e) {
            // Any failure ends only this file; onHandleIntent goes on with the next one.
            bundle.putString("error", e.getMessage());
            receiver.send(STATUS_ERROR, bundle);
        } finally {
            // Close errors are ignored so a failure on one stream does not stop the other from
            // closing.
            if (inputStream != null) try {
                inputStream.close();
            } catch (IOException ie) {
            }
            if (outputStream != null) try {
                outputStream.close();
            } catch (IOException ie) {
            }
        }
    }


    @Override
    protected void onHandleIntent(Intent intent) {
    	
        // The caller supplies the receiver and three lists of equal length, matched by index.
        receiver = intent.getParcelableExtra("receiver");
        ArrayList<String> aFiles = (ArrayList<String>)intent.getSerializableExtra("files");
        ArrayList<String> aUrl = (ArrayList<String>)intent.getSerializableExtra("urls");
        ArrayList<Long> aSize = (ArrayList<Long>)intent.getSerializableExtra("sizes");

        for(int i =0;i< aFiles.size();i++){
            String filename = aFiles.get(i);
            long size = aSize.get(i);

            Bundle bundle = new Bundle();
            bundle.putLong("size",size);
            
	        String urlToDownload = aUrl.get(i);
	        // FileOutputStream truncates, so an existing cache file with this name is overwritten.
	        File downloadFile = new File(getCacheDir(), filename);


            receiver.send(STATUS_STARTED, bundle);


            downloadData(urlToDownload, downloadFile);
	        
        }

        // Sent after the loop whether or not any file failed.
        receiver.send(STATUS_FINISHED, Bundle.EMPTY);
        
		stopSelf();

    }

}
