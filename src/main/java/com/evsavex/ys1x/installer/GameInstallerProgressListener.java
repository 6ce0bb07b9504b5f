/*
 * Callbacks through which an installer reports each package's phases, the overall result, and
 * storage, network or SD card failures.
 */
package com.evsavex.ys1x.installer;

public interface GameInstallerProgressListener
{
	void onPackageBegin(String packageName, int packageSize);
	void onPackageDownload(int packageTotalSize);
	void onPackageVerify();
	void onPackageUnpack(String item, int numFiles);
	void onPackageDone(String packageName);
	void onPackageError(String packageName, int error);
	void onInstallFinished(boolean result);
	void onNoFreeSpaceError(int freeSpace);
	void onNoInternetError();
	void onSdCardError(String errorMsg);
}
