/*
 * Sets up the device side before any screen exists: storage stats, optional expansion files, the
 * download service's binder and a paused AsyncTask executor. It then launches DownloadActivity,
 * answers its permission request, replays the service starts it issued, and runs background work
 * and then the main looper. The started activities decide the outcome: with no intent for
 * MainActivity it prints the download screen's texts, and otherwise it builds MainActivity from
 * that intent.
 */
package com.evsavex.ys1x;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsavex.ys1x.activities.DownloadActivity;
import com.evsavex.ys1x.activities.MainActivity;
import com.evsavex.ys1x.downloader.DE_DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Starts the game under Robolectric as the launcher starts it, and plays what the device supplies:
 * the user's answer to the storage request (allowed, or refused with -Dstart.deny=true), 4 GiB of
 * free space, the expansion files that the store delivered (copied from the folder named by
 * -Dstart.obb into the device's obb folder), running the started download service and handing
 * over its binder, and starting the next activity. It prints what the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Holds AsyncTask work instead of running it, so that work runs only at runAll, after the
     * permission answer and the service starts are in place.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        // 1 << 21 blocks in total, with 1 << 20 free and available; at Robolectric's default
        // 4096-byte block that is 1,048,576 × 4,096 = 4,294,967,296 bytes free.
        ShadowStatFs.registerStats(storage, 1 << 21, 1 << 20, 1 << 20);
        String obb = System.getProperty("start.obb");
        if (obb != null) {
            File delivered = new File(storage, "Android/obb/" + app.getPackageName());
            delivered.mkdirs();
            // The folder has to exist and be a directory, because listFiles returns null otherwise
            // and the loop cannot start.
            for (File file : new File(obb).listFiles()) {
                // No copy option is passed, so a file already present under the same name makes
                // Files.copy throw.
                Files.copy(file.toPath(), new File(delivered, file.getName()).toPath());
                System.out.println("Delivered " + file.getName());
            }
        }
        DE_DownloaderService service = Robolectric.buildService(DE_DownloaderService.class).create().get();
        // Registers the created service's binder, so a bindService call for this component
        // connects to this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DE_DownloaderService.class), service.onBind(null));
        ShadowPausedAsyncTask.overrideExecutor(background);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, DownloadActivity.class);
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, launch).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            boolean allow = !Boolean.getBoolean("start.deny");
            System.out.println("Storage permission asked: " + (allow ? "allowed" : "refused"));
            if (allow) {
                // Granted before the callback runs, so a permission check made inside it already
                // sees the grant.
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        // Robolectric lists each binding as a started service too; the ones after them were started.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // For example, with one binding and two recorded intents, subList(1, 2) replays only the
        // second.
        for (Intent intent : started.subList(shadowOf(app).getBoundServiceConnections().size(), started.size())) {
            System.out.println("Service started: " + intent.getComponent().getShortClassName());
            // Robolectric does not run a started service by itself, so each start is delivered
            // here with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
        }
        // Background tasks run first, so the results they post to the main thread are queued when
        // the looper is idled.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        Intent game = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // keeps the last intent aimed at MainActivity.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                game = next;
            }
        }
        if (game == null) {
            System.out.println("Download screen: " + text(activity, R.id.statusText));
            String progress = text(activity, R.id.progressAsFraction);
            if (!progress.isEmpty()) {
                System.out.println("Progress: " + text(activity, R.id.progressAsPercentage) + ", " + progress);
            }
            return;
        }
        System.out.println("Next activity: MainActivity" + (activity.isFinishing() ? "; the launcher finished" : ""));
        // The game screen is built from the intent the launcher sent, so it gets whatever extras
        // that intent carries.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, game).setup().get();
        System.out.println("Game screen shows: "
                + ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).getClass().getSimpleName());
    }

    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
