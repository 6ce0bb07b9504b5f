/*
 * Runs DownloadActivity under Robolectric through each path a launch can take: permission refused,
 * files already unpacked, delivered expansion files checked and unpacked, corrupt or escaping
 * entries, too little space, an unpack cut short, a download that ends unlicensed, the download
 * screen's controls, the restart alarm, and the external downloader's reports. setUp supplies what
 * the device would, namely the bound service's binder, free space and a paused AsyncTask executor.
 * Tests go through launch, which answers the permission request, and settle, which runs background
 * work and then the main looper, so assertions see the screen after all queued work.
 */
package com.evsavex.ys1x.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evsavex.ys1x.R;
import com.evsavex.ys1x.downloader.DE_AlarmReceiver;
import com.evsavex.ys1x.downloader.DE_DownloaderService;
import com.evsavex.ys1x.downloader.DE_ExternalAlarmReceiver;
import com.evsavex.ys1x.downloader.DE_ExternalDownloaderService;
import com.sun.net.httpserver.HttpServer;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * PKG builds obbDir and gameDir, so it has to equal the application's package for the screen
     * to use the same folders.
     */
    static final String PKG = "com.evsavex.ys1x";
    static final String MAIN = "main.23." + PKG + ".obb";
    static final String PATCH = "patch.23." + PKG + ".obb";

    private Application app;
    private DE_DownloaderService service;
    private final PausedExecutorService background = new PausedExecutorService();
    private File obbDir;
    private File gameDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What the device supplies: the bound service's binder, free space, a worker for AsyncTask.
        service = Robolectric.buildService(DE_DownloaderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DE_DownloaderService.class), service.onBind(null));
        // 1 << 20 available blocks, which is 4 GiB at Robolectric's default 4096-byte blocks.
        freeSpace(1 << 20);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // SpaceError is static and outlives each activity, so it is reset here to keep one test's
        // value out of the next.
        ReflectionHelpers.setStaticField(DownloadActivity.class, "SpaceError", "");
        File storage = Environment.getExternalStorageDirectory();
        // The folder where delivered expansion files are placed.
        obbDir = new File(storage, "Android/obb/" + PKG);
        // The folder where entries are unpacked and the dot-named markers of finished files are
        // written.
        gameDir = new File(storage, "Android/data/" + PKG + "/files");
    }

    private static void freeSpace(int blocks) {
        // The given count is both the free and the available blocks out of 1 << 21 in total; 0
        // leaves none, and 1 leaves one 4096-byte block.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 21, blocks, blocks);
    }

    /** Launches the activity and answers the storage permission request, if any, as the user would. */
    private DownloadActivity launch(boolean allow) {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The first permission asked must be write access to external storage; the single
            // result passed below answers that entry.
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
            if (allow) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        settle();
        return activity;
    }

    private void settle() {
        background.runAll();
        // Background work runs first and the main looper second, so results posted by finished
        // tasks are delivered before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(DownloadActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertStartsGame(DownloadActivity a) {
        // getNextStartedActivity returns null when nothing was started, so a screen that stayed
        // put fails on the next line with an exception.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /** A zip written at the end of a sparse file of the given length, as the store delivers it. */
    static void writeObb(File file, long length, String... namesAndContents) throws IOException {
        // The zip is built in memory first so its size is known before choosing where it starts in
        // the file.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(namesAndContents[i]);
                // STORED entries need their size and CRC set before putNextEntry and keep their
                // bytes uncompressed, which lets a test find and change those bytes in the file.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(data);
            }
        }
        file.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
            // The zip ends exactly at the end of the file: for the 547227-byte patch and a zip of
            // n bytes it starts at 547227 - n, with zeros before it.
            raf.seek(length - zip.size());
            raf.write(zip.toByteArray());
        }
    }

    private void deliver(String mainEntry, String mainContent) throws IOException {
        // Both files are sparse, so their large lengths take little disk space; each one holds a
        // single entry.
        writeObb(new File(obbDir, MAIN), 404301560L, mainEntry, mainContent);
        writeObb(new File(obbDir, PATCH), 547227L, "data/patch.txt", "patch");
    }

    @Test
    public void permissionRefusedShowsFailedState() {
        DownloadActivity a = launch(false);
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed),
                text(a, R.id.statusText));
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());
    }

    @Test
    public void alreadyUnpackedStartsGameAtOnce() throws IOException {
        gameDir.mkdirs();
        // A dot-named marker for each expansion file plus .nomedia is what the screen accepts as
        // already unpacked.
        for (String marker : new String[] {"." + MAIN, "." + PATCH, ".nomedia"}) {
            assertTrue(new File(gameDir, marker).createNewFile());
        }
        assertStartsGame(launch(true));
    }

    @Test
    public void deliveredFilesAreCheckedAndUnpacked() throws IOException {
        deliver("data/levels/one.txt", "level one");
        DownloadActivity a = launch(true);
        assertEquals("level one", Files.readString(new File(gameDir, "data/levels/one.txt").toPath()));
        assertEquals("patch", Files.readString(new File(gameDir, "data/patch.txt").toPath()));
        // A .nomedia file is expected in every directory written, down to data/levels, alongside
        // each expansion file's marker.
        for (String marker : new String[] {"data/levels/.nomedia", "data/.nomedia", "." + MAIN, "." + PATCH, ".nomedia"}) {
            assertTrue(marker, new File(gameDir, marker).exists());
        }
        assertStartsGame(a);
    }

    @Test
    public void unpackingFailuresStopBeforeTheGame() throws IOException {
        // The stored bytes no longer match the entry's CRC.
        deliver("data/one.txt", "level one");
        File main = new File(obbDir, MAIN);
        byte[] all = Files.readAllBytes(main.toPath());
        try (RandomAccessFile raf = new RandomAccessFile(main, "rw")) {
            // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of the
            // stored text; 'L' then overwrites its first 'l', and the entry's CRC no longer
            // matches.
            raf.seek(new String(all, StandardCharsets.ISO_8859_1).indexOf("level one"));
            raf.write('L');
        }
        DownloadActivity a = launch(true);
        assertEquals(app.getString(R.string.text_validation_failed), text(a, R.id.statusText));
        Button cancel = a.findViewById(R.id.pauseButton);
        // After a failed check, the pause button stays visible but reads Cancel.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(app.getString(android.R.string.cancel), cancel.getText().toString());
        assertFalse(a.isFinishing());

        // An entry that would land outside the game folder is refused before it is written.
        deliver("../../escaped.txt", "x");
        a = launch(true);
        assertEquals(app.getString(R.string.text_validation_failed), text(a, R.id.statusText));
        // From gameDir, the path ../../escaped.txt resolves to Android/data/escaped.txt, which is
        // the file checked here.
        assertFalse(new File(gameDir.getParentFile().getParentFile(), "escaped.txt").exists());

        // Too little free space.
        deliver("data/one.txt", "level one");
        // No free blocks while the files are otherwise valid, so only the space check can stop the
        // unpack.
        freeSpace(0);
        a = launch(true);
        assertEquals(app.getString(R.string.install_no_space), text(a, R.id.statusText));
        assertFalse(a.isFinishing());
    }

    @Test
    public void unpackingCutShortIsRedoneOverTheFilesItLeft() throws IOException {
        // The screen is closed while the files are unpacked: nothing is marked as finished.
        deliver("data/one.txt", "x".repeat(5000));
        // Granted in advance, because this test builds the activity itself and never answers a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is destroyed before settle, so the unpack task runs only after the screen
        // is gone.
        DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().pause().stop().destroy().get();
        settle();
        assertFalse(new File(gameDir, "." + MAIN).exists());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // The next start unpacks again; the entry already written counts toward the space it needs.
        freeSpace(1);
        // One 4096-byte block is less than the 5000-byte entry, so this launch passes only because
        // the bytes left by the cut-short run are counted.
        assertStartsGame(launch(true));
    }

    /** Missing files: the download service is started, and its licence check is refused. */
    private DownloadActivity launchDownload() {
        DownloadActivity a = launch(true);
        // With no expansion files present, the screen starts the download service; only its intent
        // is recorded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DE_DownloaderService.class.getName(), started.getComponent().getClassName());
        // The start is handed to the service instance from setUp, because Robolectric does not run
        // it.
        service.onStartCommand(started, 0, 1);
        settle();
        return a;
    }

    @Test
    public void missingFilesEndUnlicensed() {
        DownloadActivity a = launchDownload();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(a, R.id.statusText));
        assertEquals(View.GONE, a.findViewById(R.id.downloaderDashboard).getVisibility());
        assertEquals(app.getString(R.string.text_button_resume), text(a, R.id.pauseButton));
    }

    @Test
    public void downloadScreenControls() {
        DownloadActivity a = launchDownload();
        Button pause = a.findViewById(R.id.pauseButton);

        // While downloading, back is held and the button pauses; the service confirms the pause.
        a.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        // The state is pushed directly, as the service would push it, which brings up the
        // downloading layout without a real download.
        assertEquals(app.getString(R.string.text_button_pause), pause.getText().toString());
        pressBack(a);
        assertFalse(a.isFinishing());
        // The label flips at once, but the paused status appears only after settle delivers the
        // service's answer.
        pause.performClick();
        assertEquals(app.getString(R.string.text_button_resume), pause.getText().toString());
        settle();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request),
                text(a, R.id.statusText));

        // Resuming asks the licence again.
        pause.performClick();
        settle();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(a, R.id.statusText));

        // Wi-Fi off: the cellular message offers Wi-Fi settings and resuming over mobile data.
        a.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION);
        View cell = a.findViewById(R.id.approveCellular);
        assertEquals(View.VISIBLE, cell.getVisibility());
        a.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.resumeOverCellular).performClick();
        // Choosing mobile data hides the cellular panel at once and resumes, which meets the
        // refused licence check again.
        assertEquals(View.GONE, cell.getVisibility());
        settle();
        assertEquals(app.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                text(a, R.id.statusText));

        // Paused: back leaves.
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    private static void pressBack(DownloadActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void alarmRestartsDownloadService() {
        // An empty intent is enough to restart the download service.
        new DE_AlarmReceiver().onReceive(app, new Intent());
        assertEquals(DE_DownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void externalDownloadsReportToTheScreen() throws Exception {
        // 1 MiB of one repeated byte, so the final fraction reads 1.00MB on both sides.
        byte[] level = new byte[1 << 20];
        Arrays.fill(level, (byte) 7);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // /level is served the MiB and every other path the five bytes of "first", which
            // matches its expected size of 5.
            byte[] body = exchange.getRequestURI().getPath().equals("/level") ? level : "first".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        int closedPort;
        // The port is bound and then released when the try block ends, so nothing listens there
        // and the middle download cannot connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        DownloadActivity a = launch(true);
        List<Integer> results = new ArrayList<>();
        Handler main = new Handler(Looper.getMainLooper());
        // Results go through the main looper, where the screen handles them and which the polling
        // loop idles.
        DE_ExternalAlarmReceiver receiver = new DE_ExternalAlarmReceiver(main);
        // Robolectric delivers results on the service's thread; the device posts them to the handler.
        receiver.setReceiver((code, data) -> main.post(() -> {
            results.add(code);
            a.onReceiveResult(code, data);
        }));
        Intent intent = new Intent(Intent.ACTION_SYNC, null, app, DE_ExternalDownloaderService.class);
        intent.putExtra("receiver", receiver);
        // files, urls and sizes are parallel lists: entry i of each describes one download, and
        // they are taken in order.
        intent.putExtra("files", new ArrayList<>(List.of("first", "missing", "level")));
        intent.putExtra("urls", new ArrayList<>(List.of(base + "/first", "http://127.0.0.1:" + closedPort + "/x", base + "/level")));
        intent.putExtra("sizes", new ArrayList<>(List.of(5L, 10L, (long) level.length)));
        Robolectric.buildService(DE_ExternalDownloaderService.class, intent).create().startCommand(0, 1);
        // Polls up to 200 times at 50 ms, about 10 seconds in all, idling the main looper each
        // round so posted results run.
        for (int i = 0; i < 200 && !results.contains(DE_ExternalDownloaderService.STATUS_FINISHED); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);

        // The whole sequence is compared, so a missing, extra or reordered report fails the test.
        assertEquals(List.of(1, 2, 1, 0, 1, 2, 3), results);
        // Downloads are written to the app's cache folder under the names given; the failed middle
        // download is not checked.
        assertEquals("first", Files.readString(new File(app.getCacheDir(), "first").toPath()));
        assertArrayEquals(level, Files.readAllBytes(new File(app.getCacheDir(), "level").toPath()));
        assertEquals("100%", text(a, R.id.progressAsPercentage));
        // 1,048,576 bytes are shown as 1.00MB on both sides of the fraction.
        assertEquals("1.00MB / 1.00MB", text(a, R.id.progressAsFraction));
        assertEquals(app.getString(R.string.time_remaining, "0:00:00"), text(a, R.id.progressTimeRemaining));
    }
}
