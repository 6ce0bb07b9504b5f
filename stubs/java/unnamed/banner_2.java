package unnamed;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad banner service: it shows no ad.
 */
public class banner_2 {
    public static void showBanner(Activity activity) {
        Log.i("banner_2", "No ad is shown");
    }
}
