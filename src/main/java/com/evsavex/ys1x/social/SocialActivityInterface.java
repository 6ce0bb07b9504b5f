/*
 * Activity lifecycle and result callbacks that a social backend needs from its host activity.
 */
package com.evsavex.ys1x.social;

import android.content.Intent;

public interface SocialActivityInterface {
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onPause();
    void onResume();
    void onStart();
    void onStop();
}
