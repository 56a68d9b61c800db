/*
 * Gson fills this bean from the update check's answer; fields missing from the JSON keep their
 * defaults, 0 or null.
 */
package belrenor.http.entity;

/**
 * Answer of the update check.
 */
public class ResponseUpdateImageEntity {
	/** 0 when a newer image is there */
	private int errcode;
	/** where to download the image */
	private String url;
	/** the image's size in bytes */
	private int filesize;

	public int getErrcode() {
		return errcode;
	}

	public String getUrl() {
		return url;
	}

	public int getFilesize() {
		return filesize;
	}
}
