/*
 * Describes one installable package by name, source URL, file, size and MD5, plus a settable full
 * path and unpack flag. When the URL is "APK", the constructor replaces the given size with the
 * file's length on disk. It then derives a marker string from a CRC32 of the file name and size.
 */
package com.evsavex.ys1x.installer;

import java.io.File;
import java.util.zip.CRC32;

public class GamePackage {
	private String name;
	private String url;
	private String file;
	private int size;      // if url = "APK" then the actual file size is used
	private String md5;
	private String fullPath;
	private String marker;
	private boolean bUnpack;

	public GamePackage(String lName, String lUrl, String lFile, int lSize, String lMD5){
		name = lName;
		url = lUrl;
		file = lFile;
		size = lSize;
		md5 = lMD5;
		
		if (lUrl.equals("APK"))
			size = (int)new File(lFile).length();
		
		CRC32 crc = new CRC32();
		crc.update(file.getBytes());
		// CRC32.update(int) adds only the low byte of size, so two sizes that differ only above
		// the lowest 8 bits give the same marker for the same file name.
		crc.update(size);
		marker = "." + Long.toHexString(crc.getValue());

		bUnpack = true;
	}
	public String getFile() {
		return file;
	}
	public String getFullPath() {
		return fullPath;
	}
	public String getMD5() {
		return md5;
	}
	public String getMarker() {
		return marker;
	}
	public String getName() {
		return name;
	}
	public int getSize() {
		return size;
	}
	public boolean getUnpack() {
		return bUnpack;
	}
	public String getUrl() {
		return url;
	}
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}
	public void setURL(String url) {
		this.url = url;
	}
	public void setUnpack(boolean bPackageStatus) {
		this.bUnpack = bPackageStatus;
	}
}
