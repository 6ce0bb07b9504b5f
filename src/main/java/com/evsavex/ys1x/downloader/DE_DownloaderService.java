package com.evsavex.ys1x.downloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * ************************************************
 * This Class is DownloaderService
 * -------
 * Cette classe est DownloaderService
 * <p>
 * ***************************************************
 */

public class DE_DownloaderService extends DownloaderService {

    //TODO: REPLACE IT BY YOUR OWN PUBLIC KEY
    // TODO: REMPLACER IT PAR VOTRE PROPRE CLEF PUBLIQUE
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    
	/**
	 * Tells the base service which receiver class its alarms target. getName() follows the class,
	 * so renaming DE_AlarmReceiver needs no change here.
	 */
	@Override
	public String getAlarmReceiverClassName() {
        return DE_AlarmReceiver.class.getName();

    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
		return SALT;
	}

	/**
	 * SALT is declared after getSALT but is static, so it is initialised when the class loads,
	 * before any call.
	 */
	private static final byte[] SALT = new byte[] { 0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};

}
