/*
 * Loads the raw game resource as Java properties once and serves its values as strings, booleans
 * or ints through one shared instance. getInstance must run before any lookup, and a failed load
 * makes every lookup return its missing-value default.
 */
package com.evsavex.ys1x.util;

import android.content.Context;

import com.evsavex.ys1x.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * GameProperties is responsible for retrieving game specific information from the raw game properties resource.
 */
public final class GameProperties
{
	private Properties properties;
	private static GameProperties instance = null;
	
	public static final String SOCIAL_ENABLED = "social.enabled";
	public static final String AMAZON_ENABLED = "amazon.enabled";
	public static final String SOCIAL_TYPE = "social.type";
	public static final String GOOGLE_LICENSING_ENABLED = "google.licensing.enabled";
	
	/* Private Constructor */
	private GameProperties(Context context)
	{
		properties = new Properties();
		
		try
		{
			InputStream inputStream = context.getResources().openRawResource(R.raw.game);
			properties.load(inputStream);
			inputStream.close();
		}
		catch(Exception e)
		{
			// Nulling the table here lets getProperty report every key as missing instead of
			// reading a half-loaded table.
			properties = null;
			e.printStackTrace();
		}
	}
	
	public static GameProperties getInstance(Context context)
	{
		// Only the first call's context is used; contexts passed on later calls are ignored.
		if (instance == null)
			instance = new GameProperties(context);
		
		return instance;
	}
	
	/**
	 * parseBoolean gives true only for "true" in any letter case, so any other text and a missing
	 * key both give false.
	 */
	public final boolean getBooleanProperty(String propertyName)
	{
		String property = getProperty(propertyName);
		if ( property != null )
			return Boolean.parseBoolean(property);
		else
			return false;
	}
	
	/**
	 * A missing key gives -1, which a stored -1 also gives; a non-numeric value makes parseInt
	 * throw NumberFormatException.
	 */
	public final int getIntegerProperty(String propertyName)
	{
		String property = getProperty(propertyName);
		if ( property != null )
			return Integer.parseInt(property);
		else
			return -1;
	}
	
	public final String getProperty(String propertyName)
	{
		if ( properties != null )
			return properties.getProperty(propertyName);
		else
			return null;		
	}
}
