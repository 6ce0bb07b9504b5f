/*
 * Gates the game's launch on its expansion data: it asks for storage permission, then starts
 * MainActivity at once when marker files show an earlier extraction finished, validates and
 * unpacks files that are already present, or else starts a download and waits for it. Downloads
 * report back on two paths: the library downloader's IDownloaderClient callbacks, and
 * onReceiveResult for the External service. Both feed onDownloadStateChanged and
 * onDownloadProgress, which drive one shared dashboard. A completed download triggers
 * validateXAPKZipFiles, whose background task unpacks each zip into the game directory, writes a
 * dot-prefixed marker per file plus a root .nomedia, and on success calls startGame. The worker
 * and the UI thread share the mCancelValidation flag, which onDestroy raises to stop the
 * extraction loops, and the DownloadType constant picks the branch of every switch.
 */
package com.evsavex.ys1x.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsavex.ys1x.R;
import com.evsavex.ys1x.downloader.DE_DownloaderService;
import com.evsavex.ys1x.downloader.DE_ExternalAlarmReceiver;
import com.evsavex.ys1x.downloader.DE_ExternalDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.banner_2;

public class DownloadActivity extends Activity
        implements DE_ExternalAlarmReceiver.Receiver, IDownloaderClient {

    /**
     * Shown by the static initializer's dialog when a native library fails to load and an activity
     * is already registered in instance.
     */
    protected static String ERROR_MESSAGE = "An error occured. Your device might be incompatible with the game.\nPlease contact support@studio.example to get a refund."; 

    /**
     * Set in onCreate; the static initializer and the Internal extraction branch read it, and that
     * branch gives up when it is null.
     */
    public static DownloadActivity instance;

    /**
     * Fixed at Default, so every switch on it in this class runs its Default or default branch;
     * the External and Internal branches run only if this constant changes.
     */
    public static final DownloadType DownType = DownloadType.Default;

    /**
     * Format string with two %s slots, filled per file in the External branch of
     * initializeDownload.
     */
    public static final String DownServerURL = "http://cdn.downloads.example/drm/obb/%s/%s";

    /**
     * Empty until an extraction step finds too little free space; onPostExecute checks its length
     * to choose between the no-space and validation-failed messages. Being static, once set it
     * keeps its value for the life of the process.
     */
    protected static String SpaceError = "";

    /**
     * Each entry gives main-or-patch, version, expected byte size and an optional file name; most
     * loops skip entries with version 0, and an empty name makes the External download derive the
     * name through Helpers.
     */
    private static final XAPKFile[] xAPKS =
    {
            new XAPKFile(true, 23, 404301560L, ""), // main file
            new XAPKFile(false, 23, 547227L, "") // patch file
    };

    private static final String LOG_TAG = "LVLDownloader";
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 1;
    /**
     * Created in initializeDownloadUI, so onStart and onStop find it null until the permission
     * flow has reached that point, hence their null checks.
     */
    private IStub mDownloaderClientStub;
    /**
     * Proxy to the download service, set in onServiceConnected; the pause and resume-over-cellular
     * buttons send their requests through it.
     */
    private IDownloaderService mRemoteService;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private ProgressBar mPB;
    /**
     * Weight of a new speed sample in the running average; an average of 100 and a sample of 200
     * give 0.005*200 + 0.995*100 = 100.5, so the shown speed and time remaining move slowly.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * Raised by onDestroy; both extraction loops check it after each buffer and return false when
     * it is set.
     */
    private boolean mCancelValidation;
    /**
     * Progress bookkeeping for the External download service, filled from onReceiveResult: total
     * and remaining bytes, the smoothed speed, and one progress object reused for every update.
     */
    private long extRemainingBytes;
    private long extTotalBytes;
    private float extAverageCopySpeed;
    private DownloadProgressInfo extProgressInfo;

    /**
     * Guards against starting validation twice when STATE_COMPLETED is reported more than once;
     * reset in onCreate and in initializeDownload.
     */
    private boolean downloadValidated;
    /**
     * Mirrors the pause button's label; onKeyDown lets Back through only while it is true.
     */
    private boolean mStatePaused;

    /**
     * Last state shown in the status text; it starts at 0, so the first state that differs from 0
     * updates the text.
     */
    private int mState;

    /**
     * Default uses the library downloader and the storage paths from Helpers, External downloads
     * into the cache directory through DE_ExternalDownloaderService, and Internal reads zips
     * packaged as raw resources named main and patch.
     */
    protected enum DownloadType {
        Default,
        External,
        Internal,
    }

    static {
        // Runs once, when the class is first initialized and before any instance exists; the
        // libraries load in the order listed.
        try {
            System.loadLibrary("fmod");
            System.loadLibrary("fmodstudio");
            System.loadLibrary("ogg");
            System.loadLibrary("theora");
            System.loadLibrary("vorbis");
            System.loadLibrary("ys1x");
        } catch (UnsatisfiedLinkError e) {
            Log.i("LOAD LIB", "FAILED LOADING LIB IN - DOWNLOAD ACTIVITY -" + e);
            // On a load failure the process exits: after a dialog when an activity is already
            // registered in instance, or at once otherwise.
            if(instance != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setMessage(ERROR_MESSAGE)
                        .setCancelable(false)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                System.exit(0);
                            }
                        });
                builder.show();
            } else {
                System.exit(0);
            }
        }
    }

    /**
     * Returns a path ending in a slash, so callers append entry and marker names directly; the
     * marker '.' plus a name becomes files/.name inside the package's external data directory.
     */
    protected static String getGameDir(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/data/" + c.getPackageName() + "/files/";
    }

    /**
     * Compares canonical paths so that '..' segments and links are resolved first. A base ending
     * in /files/ and an entry ../x resolve to a sibling of files and fail the test; the separator
     * added to the prefix also stops a sibling such as files2 from matching.
     */
    private static boolean isInsideDir(String base, File file) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(basePath) || path.startsWith(basePath + File.separator);
    }

    /**
     * Hide the system UI (status and navigation bars)
     */
    private void hideSystemUI()
    {
        // Hides the status bar and the navigation bar in sticky immersive mode.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Must run before any state or progress callback, since those write to the views looked up
     * here; it also connects the client stub so the service can call back. The pause button starts
     * hidden.
     */
    private void initializeDownloadUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DE_DownloaderService.class);
        mDownloaderClientStub.connect(this);
        setContentView(R.layout.download);
        mPB = findViewById(R.id.progressBar);
        mStatusText = findViewById(R.id.statusText);
        mProgressFraction = findViewById(R.id.progressAsFraction);
        mProgressPercent = findViewById(R.id.progressAsPercentage);
        mAverageSpeed = findViewById(R.id.progressAverageSpeed);
        mTimeRemaining = findViewById(R.id.progressTimeRemaining);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = findViewById(R.id.pauseButton);
        mWiFiSettingsButton = findViewById(R.id.wifiSettingsButton);
        // Toggles between pause and continue on the remote service and flips the label at once,
        // without waiting for the service to report its new state.
        mPauseButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });
        mPauseButton.setVisibility(View.GONE);

        mWiFiSettingsButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Grants cellular downloading, resumes, and hides the prompt that onDownloadStateChanged
        // shows for the need-cellular-permission states.
        Button resumeOnCell = findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Compares free blocks times block size on external storage against size; a negative size
     * returns true without looking at the filesystem. The long getters exist only from API 18, so
     * older devices take the int branch.
     */
    public static boolean isSpaceAvailable(long size) {
        if (size < 0) {
            return true;
        }

        String storageCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        StatFs fsAttr = new StatFs(storageCardPath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long available = fsAttr.getFreeBlocksLong() * fsAttr.getBlockSizeLong();
            if (available < size) {
                return false;
            }
        } else {
            // Casting to long before multiplying keeps a large block count times block size from
            // overflowing int.
            long available = (long) fsAttr.getFreeBlocks() * fsAttr.getBlockSize();
            if (available < size) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps mStatePaused and the button text in step; true shows the resume label, false the pause
     * label.
     */
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Skips the text update when the state has not changed.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Runs from startGame before the game launches. For Default it only looks the file up through
     * Helpers; for External it deletes the cache-directory copy named by mFileName. An exception
     * for one file is printed and the loop goes on to the next.
     */
    protected void deleteCacheFiles() {
        for (XAPKFile xf : xAPKS) {
            // Entries with version 0 are left alone.
            if (xf.mFileVersion != 0) {
                try {
                    if (DownType == DownloadType.Default) {
                        String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
                        if (Helpers.doesFileExist(this, fileName, xf.mFileSize, false)) {
                            Helpers.generateSaveFileName(this, fileName);
                        }
                    } else if (DownType == DownloadType.External) {
                        File file = new File(this.getCacheDir(), xf.mFileName);
                        file.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks whether all expansion files are present for the current download type.
     *
     * @return true if every expansion file was delivered
     */
    boolean expansionFilesDelivered() {
        // Stops at the first missing file; every entry is checked here, including any with version
        // 0.
        boolean delivered = true;

        switch (DownType) {
            case Internal:
                for (XAPKFile xf : xAPKS) {
                    String fileName = xf.mIsMain ? "main" : "patch";
                    // getIdentifier returns 0 when no raw resource of that name is packaged.
                    int id = getResources().getIdentifier(fileName, "raw", getPackageName());
                    if (id == 0) {
                        delivered = false;
                        break;
                    }
                }
                break;

            case External:
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
                    File file = new File(this.getCacheDir(), fileName);
                    if (!file.exists()) {
                        delivered = false;
                        break;
                    }
                }
                break;

            default:
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
                    // Helpers checks the file at its expansion path against the expected byte size
                    // from xAPKS.
                    boolean fileFound = Helpers.doesFileExist(this, fileName, xf.mFileSize, false);
                    if (!fileFound) {
                        delivered = false;
                        break;
                    }
                }
                break;
        }

        return delivered;
    }

    /**
     * Starts the game if the expansion files are already extracted, validates them if
     * they were delivered, and otherwise initializes the download UI and starts the download.
     *
     * @param anyDownloadRequired false if the storage permission was denied
     */
    public void initializeDownload(boolean anyDownloadRequired) {
        // Resets the validation guard so that a download completing in this run is validated once.
        downloadValidated = false;
        // A denied permission still builds the UI and shows the failed state, which hides the
        // dashboard and marks the button paused so that Back can leave.
        if (! anyDownloadRequired) {
            initializeDownloadUI();
            onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
            return;
        }
        // Order matters: finished markers win over delivered files, and a download starts only
        // when neither holds.
        if (isExtractionFinished()) {
            startGame();
        }
        else if (expansionFilesDelivered()) {
            initializeDownloadUI();
            validateXAPKZipFiles();
        } else {

            initializeDownloadUI();

            switch (DownType) {
                case Default:
                    // Build an intent that relaunches this activity from the download notification.
                    Intent launchIntent = getIntent();
                    // The relaunch intent copies the launch action and categories, so a tap on the
                    // notification reopens this activity the way it was first started; CLEAR_TOP
                    // reuses an existing copy instead of stacking a second one.
                    Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                    intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification.addCategory(category);
                        }
                    }

                    // Build PendingIntent
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Request to start the download
                    try {
                        // NO_DOWNLOAD_REQUIRED means the library sees nothing to fetch; any other
                        // result means the service is running and will report through this
                        // activity's callbacks.
                        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, DE_DownloaderService.class);
                        if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                            // The download service has been started.
                            return;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // When the package lookup fails, control falls through to break with the
                        // UI showing and no download started.
                        Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                        e.printStackTrace();
                    }
                    break;

                case External:
                    // The receiver is built around a Handler created on this thread and delivers
                    // to this activity's onReceiveResult.
                    DE_ExternalAlarmReceiver receiver = new DE_ExternalAlarmReceiver(new Handler());
                    receiver.setReceiver(this);

                    Intent syncIntent = new Intent(Intent.ACTION_SYNC, null, this, DE_ExternalDownloaderService.class);

                    // The three lists are parallel: index i of each holds the name, the URL and
                    // the expected size of the same file.
                    ArrayList<String> fileList = new ArrayList<>();
                    ArrayList<String> urlList = new ArrayList<>();
                    ArrayList<Long> sizeList = new ArrayList<>();

                    for (XAPKFile xf : xAPKS) {
                        if (xf.mFileVersion != 0) {
                            // An explicit mFileName wins; an empty one falls back to the standard
                            // expansion name from Helpers.
                            String fileName = xf.mFileName.length() > 0 ? xf.mFileName : Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);

                            fileList.add(fileName);
                            // DownServerURL takes the package name, then the file name.
                            urlList.add(String.format(DownServerURL, getPackageName(), fileName));
                            sizeList.add(xf.mFileSize);
                        }
                    }

                    syncIntent.putExtra("receiver", receiver);
                    syncIntent.putExtra("files", fileList);
                    syncIntent.putExtra("urls", urlList);
                    syncIntent.putExtra("sizes", sizeList);

                    // Progress from here on arrives through onReceiveResult, not through the
                    // library callbacks.
                    startService(syncIntent);
                    break;

                case Internal:
                    // Internal files cannot be downloaded, so the UI stays up with no download
                    // started.
                    Log.e(LOG_TAG, "Resources files are missing in the APK");
                    break;
            }
        }
    }

    /**
     * Reads the markers written during validation: one '.' plus expansion name file per xAPKS
     * entry, and .nomedia in the game directory. Every entry is checked, with no version filter,
     * and all files must exist.
     */
    protected boolean isExtractionFinished() {
        boolean expansionFilesExtracted = true;
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);

            File file = new File(getGameDir(this) + "." + fileName);
            if (!file.exists()) {
                expansionFilesExtracted = false;
            }
        }

        File file = new File(getGameDir(this) + ".nomedia");
        return expansionFilesExtracted && file.exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        banner_2.showBanner(this);
        super.onCreate(savedInstanceState);
        // Published before any download work so that the static initializer and the extraction
        // code can reach this activity.
        instance = this;
        this.downloadValidated = false;

        // Keep the screen on and turn it on when the window is shown
        final WindowManager.LayoutParams attrs = super.getWindow().getAttributes();
        // Keeps the device awake and lights the screen while a long download or extraction runs.
        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        attrs.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().setAttributes(attrs);

        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Request fullscreen (without status bar)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Immersive mode needs API 19. The listener re-applies the same flags whenever the system
        // reports the fullscreen flag as cleared, so the bars hide again after they are revealed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUI();
            // Hide the system bars again whenever they become visible
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
                public void onSystemUiVisibilityChange(int visibility) {
                    // Acts only when the fullscreen flag is clear, so the change caused by setting
                    // the flags again does not trigger another update.
                    if((visibility&View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
                     }
                }
            });

        }

        // Without write access the flow waits for onRequestPermissionsResult, which calls
        // initializeDownload with the outcome; with it, the flow starts now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        } else {
            // Already granted ! Carry on
            initializeDownload(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a running extraction loop at its next buffer; the AsyncTask itself is not
        // cancelled.
        this.mCancelValidation = true;
        super.onDestroy();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(R.string.kilobytes_per_second, Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(R.string.time_remaining, Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Shifting by 8 divides by 256 so byte counts too large for an int still fit the bar;
        // 1,000,000 bytes become 3,906. Max and progress use the same scale, so the ratio is kept.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Integer percent from the unscaled byte counts: 250 of 1000 bytes gives 25%.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }



    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service Messenger in a proxy and hands the service this activity's messenger,
        // so that state and progress are sent here.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The status text updates first; the switch then picks the dashboard, cellular prompt,
        // pause label and spinner settings applied below.
        setState(newState);

        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused = false;
        boolean indeterminate = true;

        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                showCellMessage = true;
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            // Validation starts once even if COMPLETED arrives again. The early return leaves
            // visibility and the button untouched, so the validation task's own UI changes stand.
            case IDownloaderClient.STATE_COMPLETED:
                if (!this.downloadValidated) {
                    validateXAPKZipFiles();
                    this.downloadValidated = true;
                }
                return;
            // Any other state shows a paused, indeterminate bar.
            default:
                paused = true;
                indeterminate = true;
                break;
        }

        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it actually differs from the current value.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }

        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed while the button is not in its paused state; other keys, and Back in a
        // paused or failed state, go to the default handling, which for Back closes the activity.
        if (mStatePaused || keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // Results from DE_ExternalDownloaderService: STARTED sets up the totals, RUNNING reports
        // each copied chunk, and FINISHED joins the shared completion path.
        switch (resultCode) {
            case DE_ExternalDownloaderService.STATUS_ERROR:
                Log.d("LVLDL", "STATUS_ERROR");
                break;

            case DE_ExternalDownloaderService.STATUS_STARTED:
                Log.d("LVLDL", "STATUS_STARTED");

                // The total comes from the size extra. Remaining starts equal to it and the speed
                // at 0, so the first RUNNING sample seeds the average.
                extTotalBytes = resultData.getLong("size");
                extRemainingBytes = extTotalBytes;
                extAverageCopySpeed = 0;

                // This one object is created here and updated in place by every later RUNNING
                // result.
                extProgressInfo = new DownloadProgressInfo(extRemainingBytes, 0, 0, extAverageCopySpeed);

                this.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
                break;

            case DE_ExternalDownloaderService.STATUS_RUNNING:
                int length = resultData.getInt("length");
                long time = resultData.getLong("time");

                extRemainingBytes -= length;
                // Speed is bytes per unit of the reported time; 65,536 bytes over 10 units gives
                // 6,553.6.
                float currentSpeed = (float) length / time;

                if (extAverageCopySpeed != 0)
                    extAverageCopySpeed = SMOOTHING_FACTOR * currentSpeed + (1 - SMOOTHING_FACTOR) * extAverageCopySpeed;
                else
                    extAverageCopySpeed = currentSpeed;

                // Remaining time is remaining bytes over the smoothed speed, in the same time
                // unit: 1,000,000 bytes at 6,553.6 per unit gives 152.
                long timeRemaining = (long) (extRemainingBytes / this.extAverageCopySpeed);

                extProgressInfo.mOverallProgress = extTotalBytes - extRemainingBytes;
                extProgressInfo.mTimeRemaining = timeRemaining;
                extProgressInfo.mCurrentSpeed = extAverageCopySpeed;

                this.onDownloadProgress(extProgressInfo);
                break;

            case DE_ExternalDownloaderService.STATUS_FINISHED:
                Log.d("LVLDL", "STATUS_FINISHED");

                // Goes through onDownloadStateChanged so the External path reaches the same
                // one-time validation as the library downloader.
                this.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
                break;
        }
    }

    @Override
    protected void onStart() {
        // The stub exists only after initializeDownloadUI, which the permission flow may not have
        // reached yet.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_CODE:
                // An empty result array, as when the permission request is interrupted, counts as
                // denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                initializeDownload(granted);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies immersive mode whenever the window regains focus, for example after a dialog
        // closes or the user returns from another app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus) {
                hideSystemUI();
            }
        }
    }

    @Override
    protected void onStop() {
        // Disconnects while the activity is not visible; onStart reconnects it.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    protected void startGame()
    {
        // Cache cleanup runs before MainActivity is launched.
        deleteCacheFiles();

        Intent startupIntent = new Intent(this, MainActivity.class);
        startActivity(startupIntent);
        // finish removes this activity, so Back from the game does not return here.
        finish();
    }

    /**
     * Runs extraction off the UI thread. onPreExecute and onPostExecute run on the UI thread, and
     * progress from the worker reaches onDownloadProgress through publishProgress and
     * onProgressUpdate.
     */
    void validateXAPKZipFiles()
    {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>()
        {
            @Override
            protected void onPreExecute() {
                // Shows the dashboard for extraction progress and hides the controls that belong
                // to downloading.
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.GONE);
                super.onPreExecute();
            }

            // Writes the empty marker that isExtractionFinished later looks for; it returns false
            // only if creating the marker throws, and callers ignore the result.
            protected boolean extractFileFinished(String fileName) {
                File file = new File(getGameDir(DownloadActivity.this) + "." + fileName);

                if(!file.exists()) {
                    try {
                        file.createNewFile();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                return true;
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Each branch stops at the first failing file. Markers are written file by file as
                // each one passes, but the root .nomedia is written only after all pass, so a
                // partial run never satisfies isExtractionFinished.
                switch (DownType) {
                    case Internal:
                        for (XAPKFile xf : xAPKS) {
                            if (xf.mFileVersion != 0) {
                                // The raw resource lookup goes through instance, so a cleared
                                // instance ends validation with false.
                                if (DownloadActivity.instance == null) {
                                    return false;
                                }
                                String fileName = xf.mIsMain ? "main" : "patch";
                                int id = DownloadActivity.instance.getResources().getIdentifier(fileName, "raw", DownloadActivity.instance.getPackageName());
                                if (!extractRawZipFile(id)) {
                                    return false;
                                }
                                fileName = Helpers.getExpansionAPKFileName(DownloadActivity.this, xf.mIsMain, xf.mFileVersion);
                                // The marker takes the standard expansion name rather than main or
                                // patch, so isExtractionFinished finds it under the name it
                                // builds.
                                extractFileFinished(fileName);
                            }
                        }
                        rootNoMedia();
                        return true;

                    case External:
                        for (XAPKFile xf : xAPKS) {
                            if (xf.mFileVersion != 0) {
                                String fileName = Helpers.getExpansionAPKFileName(DownloadActivity.this, xf.mIsMain, xf.mFileVersion);
                                File file = new File(DownloadActivity.this.getCacheDir(), fileName);
                                // The cache copy must exist and match the expected size exactly
                                // before it is unpacked.
                                if (!file.exists() || file.length() != xf.mFileSize) {
                                    return false;
                                }
                                if (!extractZipFile(file.getPath())) {
                                    return false;
                                }
                                // file.getName() equals fileName here, so the marker name matches
                                // what isExtractionFinished builds.
                                extractFileFinished(file.getName());
                            }
                        }
                        rootNoMedia();
                        return true;

                    default:
                        for (XAPKFile xf : xAPKS) {
                            if (xf.mFileVersion != 0) {
                                String fileName = Helpers.getExpansionAPKFileName(DownloadActivity.this, xf.mIsMain, xf.mFileVersion);
                                if (!Helpers.doesFileExist(DownloadActivity.this, fileName, xf.mFileSize, false)) {
                                    return false;
                                }
                                // generateSaveFileName gives the full path of the expansion file
                                // in storage, which is what extractZipFile opens.
                                if (!extractZipFile(Helpers.generateSaveFileName(DownloadActivity.this, fileName))) {
                                    return false;
                                }
                                extractFileFinished(fileName);
                            }
                        }
                        rootNoMedia();
                        return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                // Success hands off to startGame. Failure keeps the dashboard up with a message
                // and turns the pause button into a cancel button that ends the process.
                if (result) {
                    startGame();
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    if (SpaceError.length() > 0) {
                        mStatusText.setText(R.string.install_no_space);
                    } else {
                        mStatusText.setText(R.string.text_validation_failed);
                    }
                    mPauseButton.setVisibility(View.VISIBLE);

                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                            System.exit(0);
                        }
                    });

                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Only the first value is used; each publishProgress call here passes exactly one.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            // 262,144 bytes per read. Each loop iteration reads at most this much, so cancellation
            // and progress are checked at that granularity.
            private static final int BUFFER_SIZE = 256*1024; // Big buffer size

            // Writes the .nomedia in the game directory that isExtractionFinished requires; a
            // creation error is printed and not reported to the caller.
            protected void rootNoMedia() {
                File file = new File(getGameDir(DownloadActivity.this) + ".nomedia");

                if(!file.exists()) {
                    try {
                        file.createNewFile();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Streams a zip stored as a raw resource through ZipInputStream and writes each entry
            // under the game directory; resId 0, meaning the lookup found nothing, fails at once.
            // Progress is measured against the resource's stored length, and each entry's
            // compressed size is subtracted as the entry starts.
            protected boolean extractRawZipFile(int resId)
            {
                if (resId == 0)
                    return false;

                InputStream inputStream = getResources().openRawResource(resId);
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
                DataOutputStream dos = null;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.text_verifying_download);
                    }
                });

                try {
                    AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(resId);
                    // The descriptor is used only for the length and is closed right away; the
                    // data comes from the separate stream opened above.
                    long totalSize = assetFileDescriptor.getLength();
                    assetFileDescriptor.close();
                    byte[] buf = new byte[BUFFER_SIZE];

                    long remainingCompressedSize = totalSize;
                    ZipEntry ze;
                    float averageSpeed = 0;

                    String home = getGameDir(DownloadActivity.this);

                    while ((ze = zis.getNextEntry()) != null) {
                        long uncompressedSize = ze.getSize();
                        String entryName = ze.getName();
                        // An entry whose path would land outside the game directory stops the
                        // whole extraction.
                        if (!isInsideDir(home, new File(home + entryName))) {
                            Log.e("LVLDL", "Invalid entry name: " + entryName);
                            return false;
                        }
                        // For an entry such as dir/sub/a.bin, the parent dir/sub is created with a
                        // .nomedia inside, which keeps media scanners out of unpacked folders; a
                        // top-level name has no parent to create.
                        int offset = entryName.lastIndexOf('/');
                        if (offset > 0) {
                            String parent = entryName.substring(0, offset);
                            File fd = new File(home + parent);
                            fd.mkdirs();
                            File nomedia = new File(fd, ".nomedia");
                            if(!nomedia.exists()) {
                                nomedia.createNewFile();
                            }
                        }
                        File file = new File(home + entryName);
                        // An entry such as dir/ names a directory the step above has just created,
                        // so no output stream is opened and its bytes, if any, are read and
                        // dropped.
                        if (!file.isDirectory()) {
                            // Asks for twice the uncompressed size as free space before writing
                            // the entry, less the size of a file already there. For example, a new
                            // 10 MB entry needs 20 MB free.
                            long requiredSpace = 2 * uncompressedSize;
                            boolean created = file.createNewFile();
                            if (!created) {
                                // A file that already exists is credited its current length, since
                                // it will be overwritten; a 10 MB entry over an existing 4 MB file
                                // needs 16 MB free.
                                requiredSpace -= file.length();
                            }
                            if (requiredSpace > 0 && !isSpaceAvailable(requiredSpace)) {
                                SpaceError = "Not enough space to unpack: " + file.getName();
                                Log.e("LVLDL", SpaceError);
                                return false;
                            }
                            dos = new DataOutputStream(new FileOutputStream(file));
                        } else {
                            dos = null;
                        }
                        long size = uncompressedSize;
                        long currentTime = SystemClock.uptimeMillis();
                        // Progress counts compressed bytes per whole entry, so the bar jumps by
                        // the entry's compressed size when the entry starts, while the speed is
                        // sampled from uncompressed bytes read.
                        remainingCompressedSize -= ze.getCompressedSize();
                        DataInputStream instream = new DataInputStream(zis);
                        while (size > 0) {
                            // Reads one buffer or the smaller remainder: a 600 KiB entry reads
                            // 256, 256, then 88 KiB.
                            int bufferLength = size > buf.length ? buf.length : (int) size;
                            // readFully throws if the stream ends before the expected size, and
                            // the catch below turns that into false.
                            instream.readFully(buf, 0, bufferLength);
                            if (dos != null) {
                                dos.write(buf, 0, bufferLength);
                            }
                            size -= bufferLength;
                            long previousTime = currentTime;
                            currentTime = SystemClock.uptimeMillis();
                            long timePassed = currentTime - previousTime;
                            // Samples taken within the same millisecond are skipped, so the speed
                            // never divides by zero.
                            if (timePassed > 0) {
                                float currentSpeedSample = (float) bufferLength / timePassed;
                                if (0 != averageSpeed) {
                                    averageSpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageSpeed;
                                } else {
                                    averageSpeed = currentSpeedSample;
                                }
                                long timeRemaining = (long) (remainingCompressedSize / averageSpeed);
                                this.publishProgress(new DownloadProgressInfo(totalSize, totalSize - remainingCompressedSize, timeRemaining, averageSpeed));
                            }
                            // Checked after each buffer, so onDestroy stops extraction within one
                            // read.
                            if (mCancelValidation) {
                                if (dos != null) {
                                    dos.close();
                                }
                                return false;
                            }
                        }
                        if (dos != null) {
                            dos.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        zis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (dos != null) {
                        try {
                            dos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }

                return true;
            }

            // Unlike the raw path, this reads the zip's entry table up front through
            // ZipResourceFile, so totals are known before writing, and it checks each entry's
            // CRC32 against the bytes read. Free space needed here is once the uncompressed size
            // rather than twice.
            protected boolean extractZipFile(String fileName)
            {
                byte[] buf = new byte[BUFFER_SIZE];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStatusText.setText(R.string.text_verifying_download);
                    }
                });

                try {
                    String home = getGameDir(DownloadActivity.this);
                    ZipResourceFile expansionFile = new ZipResourceFile(fileName);
                    ZipResourceFile.ZipEntryRO[] entries = expansionFile.getAllEntries();
                    long totalSize = 0;
                    // The progress total is the sum of compressed lengths; entries of 3 MB and 5
                    // MB compressed give 8 MB.
                    for (ZipResourceFile.ZipEntryRO entry : entries) {
                        totalSize += entry.mCompressedLength;
                    }
                    long remainingCompressedSize = totalSize;
                    float averageSpeed = 0;
                    for (ZipResourceFile.ZipEntryRO entry : entries) {
                        // Entries whose CRC field is -1 are not written.
                        if (-1L != entry.mCRC32) {
                            long uncompressedSize = entry.mUncompressedLength;
                            CRC32 crc = new CRC32();
                            DataInputStream instream = null;
                            DataOutputStream dos = null;
                            try {
                                // The entry stream opens before the path check, so the finally
                                // block below closes it on every exit, including that check's
                                // early return.
                                instream = new DataInputStream(expansionFile.getInputStream(entry.mFileName));
                                String entryName = entry.mFileName;
                                if (!isInsideDir(home, new File(home + entryName))) {
                                    Log.e("LVLDL", "Invalid entry name: " + entryName);
                                    return false;
                                }
                                int offset = entryName.lastIndexOf('/');
                                if (offset > 0) {
                                    String parent = entryName.substring(0, offset);
                                    File fd = new File(home + parent);
                                    fd.mkdirs();
                                    File nomedia = new File(fd, ".nomedia");
                                    if(!nomedia.exists()) {
                                        nomedia.createNewFile();
                                    }
                                }
                                File file = new File(home + entry.mFileName);
                                if (!file.isDirectory()) {
                                    long requiredSpace = entry.mUncompressedLength;
                                    boolean created = file.createNewFile();
                                    if (!created) {
                                        requiredSpace -= file.length();
                                    }
                                    if (requiredSpace > 0 && !isSpaceAvailable(requiredSpace)) {
                                        SpaceError = "Not enough space to unpack: " + file.getName();
                                        Log.e("LVLDL", SpaceError);
                                        return false;
                                    }
                                    dos = new DataOutputStream(new FileOutputStream(file));
                                }
                                long currentTime = SystemClock.uptimeMillis();
                                remainingCompressedSize -= entry.mCompressedLength;
                                while (uncompressedSize > 0) {
                                    int bufferLength = uncompressedSize > buf.length ? buf.length : (int) uncompressedSize;
                                    instream.readFully(buf, 0, bufferLength);
                                    // The CRC covers every byte read, whether or not it is written
                                    // to a file.
                                    crc.update(buf, 0, bufferLength);
                                    if (dos != null) {
                                        dos.write(buf, 0, bufferLength);
                                    }
                                    uncompressedSize -= bufferLength;
                                    long previousTime = currentTime;
                                    currentTime = SystemClock.uptimeMillis();
                                    long timePassed = currentTime - previousTime;
                                    if (timePassed > 0) {
                                        float currentSpeedSample = (float) bufferLength / timePassed;
                                        if (0 != averageSpeed) {
                                            averageSpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageSpeed;
                                        } else {
                                            averageSpeed = currentSpeedSample;
                                        }
                                        long timeRemaining = (long) (remainingCompressedSize / averageSpeed);
                                        this.publishProgress(new DownloadProgressInfo(totalSize, totalSize - remainingCompressedSize, timeRemaining, averageSpeed));
                                    }
                                    if (mCancelValidation) {
                                        if (instream != null) {
                                            instream.close();
                                        }

                                        if (dos != null) {
                                            dos.close();
                                        }

                                        return false;
                                    }
                                }
                                // The computed CRC must equal the value from the zip's entry
                                // table; otherwise extraction returns false and onPostExecute
                                // shows the validation-failed message.
                                if (crc.getValue() != entry.mCRC32) {
                                    Log.e("LVLDL", "CRC does not match for entry: " + entry.mFileName);
                                    Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                    return false;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                return false;
                            } finally {
                                if (instream != null) {
                                    try {
                                        instream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }

                                if (dos != null) {
                                    try {
                                        dos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
        // The Object argument is not read by doInBackground.
        validationTask.execute(new Object());
    }

    /**
     * Immutable record of one expansion file; mFileSize is the exact byte length that the delivery
     * and validation checks compare against.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;
        public final String mFileName;
        XAPKFile(boolean isMain, int fileVersion, long fileSize, String fileName) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
            mFileName = fileName;
        }
    }

}
