/*
 * Registers an email address for a newsletter by posting a form in a background task.
 * doInBackground builds and sends the request and stores any thrown exception in a field, and
 * onPostExecute then logs that exception.
 */
package com.evsavex.ys1x.social;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.evsavex.ys1x.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class SendHttpPost extends AsyncTask<String, Void, HttpResponse> {
	/**
	 * Set only by doInBackground on failure and read by onPostExecute, so null means the post did
	 * not throw.
	 */
	private Exception exception;

	/* sends to the server for newsletter registration */
	@Override
	protected HttpResponse doInBackground(String... account) {

		HttpResponse response = null;

		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("https://www.newsletter.example/shop/android_newsletter");

			Context context = MainActivity.getContext().getApplicationContext();

			String applicationName = context.getPackageName();
			// Keeps only the last segment of the package name, e.g. "com.evsavex.ys1x" gives
			// "ys1x".
			String gameName = applicationName.substring(applicationName.lastIndexOf('.') + 1);

			List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
			pairs.add(new BasicNameValuePair("type", "Android"));

			// Only the first argument is used. Base64.DEFAULT adds line breaks, which the form
			// encoding escapes.
			String encodedEmail = Base64.encodeToString(account[0].getBytes(), Base64.DEFAULT);
			pairs.add(new BasicNameValuePair("email", encodedEmail));
			pairs.add(new BasicNameValuePair("game", gameName));
			pairs.add(new BasicNameValuePair("platform_version", Integer.toString(Build.VERSION.SDK_INT)));
			// Sends the language name shown in the default locale, for example "English", not a
			// language code.
			pairs.add(new BasicNameValuePair("lang", Locale.getDefault().getDisplayLanguage()));

			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			response = httpclient.execute(httppost);
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {
			// Any failure ends here and leaves response null, including an empty account array or
			// an unavailable context.
			this.exception = e;
		}
		return response;
	}

	@Override
	protected void onPostExecute(HttpResponse response) {
		if (this.exception != null) {
			Log.e("SendHttpPost", "Newsletter registration failed", this.exception);
		}
	}
}
