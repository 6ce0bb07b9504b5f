/*
 * Single shared entry point for social features, choosing a backend once from the game properties
 * and forwarding calls to it. getInstance builds the object on its first call. The constructor
 * reads whether social is enabled and which type is set, and only the GPGS type creates a backend,
 * GooglePlayGameServices, together with a table from game achievement keys to service IDs. Every
 * forwarding method first checks for a null backend, so when social is disabled, the type is
 * unknown or the type is AGC, calls do nothing and queries return false. One reused Toast reports
 * actions tried while not connected.
 */
package com.evsavex.ys1x.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.evsavex.ys1x.R;
import com.evsavex.ys1x.activities.MainActivity;
import com.evsavex.ys1x.util.GameProperties;

import java.util.Hashtable;

/**
 * Abstraction of Social stuff
 */
public final class SocialManager implements SocialActivityInterface, SocialInterface {

    /**
     * Constant names must match the upper-cased social type property exactly for Enum.valueOf;
     * __NONE__ is also the fallback.
     */
    public enum SocialType {
        __NONE__, GPGS, AGC
    }
    /**
     * Instance of the part dealing with social stuff
     */
    private SocialInterface socialInterface;
    /**
     * Singleton
     */
    private static SocialManager instance;
    /**
     * One Toast is reused for every message instead of a new one per call.
     */
    private Toast mToastText;
    /**
     * Maps game achievement keys to the IDs sent to the backend; it is filled only for GPGS and
     * AGC and stays null otherwise.
     */
    public  Hashtable<String, String> achievements_id_ht;
    /**
     * True only when the GPGS backend was created.
     */
    public boolean bGPGS;

    /***************************************/
    /*             Constructor             */
    /***************************************/
    private SocialManager(Activity activity) {
        // The Toast is built on MainActivity.instance, not on the activity argument, so that
        // instance must exist before the first getInstance call.
        mToastText = Toast.makeText(MainActivity.instance, "", Toast.LENGTH_SHORT);
        GameProperties properties = GameProperties.getInstance(activity);
        if (properties.getBooleanProperty(GameProperties.SOCIAL_ENABLED)) {
            //Can have three possible valid values : GPGS, AGC or none when requesting social.type. No need for a equalsIgnoreCase as we do Enum.valueOf
            SocialType socialType;
            try{
                // Example: a value of "gpgs" becomes GPGS and selects that backend, while a value
                // such as "steam" makes valueOf throw and falls back to __NONE__.
                socialType =  Enum.valueOf( SocialType.class, properties.getProperty(GameProperties.SOCIAL_TYPE).toUpperCase() );
            }catch(Exception e){
                socialType = SocialType.__NONE__;
            }

            /**
             * If no GPGS or AGC fallback, no Social interface.
             */
            bGPGS = false;
            // Only GPGS gets a working backend; AGC fills the table with keys that map to
            // themselves but leaves the backend null, so every call is a no-op.
            switch(socialType){
                case GPGS:
                    bGPGS = true;
                    socialInterface = new GooglePlayGameServices(activity);
                    // Keys YS_ACH_001 to YS_ACH_025 map to the service achievement IDs that
                    // postAchievement sends.
                    achievements_id_ht = new Hashtable<String, String>();
                    achievements_id_ht.put("YS_ACH_001", "PLACEHOLDER_ACHIEVEMENT_ID_001");
                    achievements_id_ht.put("YS_ACH_002", "PLACEHOLDER_ACHIEVEMENT_ID_002");
                    achievements_id_ht.put("YS_ACH_003", "PLACEHOLDER_ACHIEVEMENT_ID_003");
                    achievements_id_ht.put("YS_ACH_004", "PLACEHOLDER_ACHIEVEMENT_ID_004");
                    achievements_id_ht.put("YS_ACH_005", "PLACEHOLDER_ACHIEVEMENT_ID_005");
                    achievements_id_ht.put("YS_ACH_006", "PLACEHOLDER_ACHIEVEMENT_ID_006");
                    achievements_id_ht.put("YS_ACH_007", "PLACEHOLDER_ACHIEVEMENT_ID_007");
                    achievements_id_ht.put("YS_ACH_008", "PLACEHOLDER_ACHIEVEMENT_ID_008");
                    achievements_id_ht.put("YS_ACH_009", "PLACEHOLDER_ACHIEVEMENT_ID_009");
                    achievements_id_ht.put("YS_ACH_010", "PLACEHOLDER_ACHIEVEMENT_ID_010");
                    achievements_id_ht.put("YS_ACH_011", "PLACEHOLDER_ACHIEVEMENT_ID_011");
                    achievements_id_ht.put("YS_ACH_012", "PLACEHOLDER_ACHIEVEMENT_ID_012");
                    achievements_id_ht.put("YS_ACH_013", "PLACEHOLDER_ACHIEVEMENT_ID_013");
                    achievements_id_ht.put("YS_ACH_014", "PLACEHOLDER_ACHIEVEMENT_ID_014");
                    achievements_id_ht.put("YS_ACH_015", "PLACEHOLDER_ACHIEVEMENT_ID_015");
                    achievements_id_ht.put("YS_ACH_016", "PLACEHOLDER_ACHIEVEMENT_ID_016");
                    achievements_id_ht.put("YS_ACH_017", "PLACEHOLDER_ACHIEVEMENT_ID_017");
                    achievements_id_ht.put("YS_ACH_018", "PLACEHOLDER_ACHIEVEMENT_ID_018");
                    achievements_id_ht.put("YS_ACH_019", "PLACEHOLDER_ACHIEVEMENT_ID_019");
                    achievements_id_ht.put("YS_ACH_020", "PLACEHOLDER_ACHIEVEMENT_ID_020");
                    achievements_id_ht.put("YS_ACH_021", "PLACEHOLDER_ACHIEVEMENT_ID_021");
                    achievements_id_ht.put("YS_ACH_022", "PLACEHOLDER_ACHIEVEMENT_ID_022");
                    achievements_id_ht.put("YS_ACH_023", "PLACEHOLDER_ACHIEVEMENT_ID_023");
                    achievements_id_ht.put("YS_ACH_024", "PLACEHOLDER_ACHIEVEMENT_ID_024");
                    achievements_id_ht.put("YS_ACH_025", "PLACEHOLDER_ACHIEVEMENT_ID_025");
                    break;
                case AGC:
                    this.socialInterface = null;
                    achievements_id_ht = new Hashtable<String, String>();
                    achievements_id_ht.put("YS_ACH_001","YS_ACH_001");
                    achievements_id_ht.put("YS_ACH_002","YS_ACH_002");
                    achievements_id_ht.put("YS_ACH_003","YS_ACH_003");
                    achievements_id_ht.put("YS_ACH_004","YS_ACH_004");
                    achievements_id_ht.put("YS_ACH_005","YS_ACH_005");
                    achievements_id_ht.put("YS_ACH_006","YS_ACH_006");
                    achievements_id_ht.put("YS_ACH_007","YS_ACH_007");
                    achievements_id_ht.put("YS_ACH_008","YS_ACH_008");
                    achievements_id_ht.put("YS_ACH_009","YS_ACH_009");
                    achievements_id_ht.put("YS_ACH_010","YS_ACH_010");
                    achievements_id_ht.put("YS_ACH_011","YS_ACH_011");
                    achievements_id_ht.put("YS_ACH_012","YS_ACH_012");
                    achievements_id_ht.put("YS_ACH_013","YS_ACH_013");
                    achievements_id_ht.put("YS_ACH_014","YS_ACH_014");
                    achievements_id_ht.put("YS_ACH_015","YS_ACH_015");
                    achievements_id_ht.put("YS_ACH_016","YS_ACH_016");
                    achievements_id_ht.put("YS_ACH_017","YS_ACH_017");
                    achievements_id_ht.put("YS_ACH_018","YS_ACH_018");
                    achievements_id_ht.put("YS_ACH_019","YS_ACH_019");
                    achievements_id_ht.put("YS_ACH_020","YS_ACH_020");
                    achievements_id_ht.put("YS_ACH_021","YS_ACH_021");
                    achievements_id_ht.put("YS_ACH_022","YS_ACH_022");
                    achievements_id_ht.put("YS_ACH_023","YS_ACH_023");
                    achievements_id_ht.put("YS_ACH_024","YS_ACH_024");
                    achievements_id_ht.put("YS_ACH_025","YS_ACH_025");
                    break;
                default :
                    this.socialInterface = null;
            }
        } else {
            // Social disabled: no backend and no ID table.
            this.socialInterface = null;
        }
    }

    /**
     * The activity from the first call is the one the backend keeps; activities passed in later
     * calls are ignored.
     */
    public static SocialManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new SocialManager(activity);
        }
        return instance;
    }

    /***************************************/
    /*            SocialInterface          */
    /***************************************/
    @Override
    public void connect() {
        // A null backend means social is off or unsupported, and the call is dropped.
        if(this.socialInterface != null){
            socialInterface.connect();
        }
    }

    @Override
    public void disconnect() {
        if (this.socialInterface != null){
            socialInterface.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        if (this.socialInterface != null) {
            return socialInterface.isConnected();
        }
        return false;
    }

    @Override
    public boolean isSignedOut() {
        if (this.socialInterface != null) {
            return socialInterface.isSignedOut();
        }
        // Also false with no backend, so isConnected and isSignedOut can both be false.
        return false;
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        // The cast requires the backend to implement SocialActivityInterface as well, as
        // GooglePlayGameServices does.
        if (this.socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onActivityResult(request, response, data);
        }
    }

    @Override
    public void onPause() {
        if(mToastText.getDuration() >= 0){
            // Hides any message still showing so it does not stay on screen after the pause.
            mToastText.cancel();
        }

        if (this.socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onPause();
        }
    }

    @Override
    public void onResume() {

        if (this.socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onResume();
        }
    }

    @Override
    public void onStart() {
        if (this.socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onStart();
        }
    }

    @Override
    public void onStop() {
        if (this.socialInterface != null) {
            ((SocialActivityInterface) socialInterface).onStop();
        }
    }

    @Override
    public void postAchievement(final String id, boolean incremental) {
        if (this.socialInterface != null) {

            // The key must be present in achievements_id_ht, since get returns null for an unknown
            // key; an empty mapped ID is logged and nothing is posted.
            if(instance.achievements_id_ht.get(id).length() == 0){
                Log.i("PLAY GAME SERVICES","MISSING ACHIEVEMENT PLAY GAME ID for "+id);
            }else
            if(instance.isConnected()){
                Log.i("PLAY GAME SERVICES","ACHIEVEMENT PLAY GAME ID = "+instance.achievements_id_ht.get(id));
                // The backend gets the service ID, not the game key; for example YS_ACH_003 is
                // sent as the ID stored for it in the table.
                socialInterface.postAchievement(instance.achievements_id_ht.get(id),incremental);
            }
            else{
                // Not connected: the achievement message is shown instead of posting.
                mToastText.setText(R.string.ggs_error_show_achiev);
                mToastText.setDuration(Toast.LENGTH_SHORT);
                mToastText.show();
            }

        }
    }

    @Override
    public boolean postScore(String id, int score) {
        if (this.socialInterface != null) {
            // Unlike postAchievement, the ID goes through unchanged and no message is shown; the
            // result says whether the score was sent.
            return socialInterface.postScore(id, score);
        }
        return false;
    }

    @Override
    public void showAchievements() {
        if (this.socialInterface != null) {
            // Connection is checked here so the user sees a message; the backend alone would just
            // do nothing.
            if(instance.isConnected()){
                socialInterface.showAchievements();
            }
            else{
                mToastText.setText(R.string.ggs_error);
                mToastText.setDuration(Toast.LENGTH_SHORT);
                mToastText.show();
            }

        }
    }

    @Override
    public void showDashboard() {
        if (this.socialInterface != null) {
            // No connection check or message here; the GPGS backend does nothing for the dashboard
            // and checks sign-in itself for leaderboards.
            socialInterface.showDashboard();
        }
    }

    @Override
    public void showLeaderboards() {
        if (this.socialInterface != null) {
            socialInterface.showLeaderboards();
        }
    }
}
