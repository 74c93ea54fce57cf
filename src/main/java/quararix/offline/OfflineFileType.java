/*
 * Ties each offline export format to a file extension, a content type, a gzip flag and the
 * IOfflineOutputStream class that writes it. newInstance turns that class into a fresh writer for
 * each export.
 */
package quararix.offline;

import quararix.QuararixException;
import quararix.offline.output.MhtOfflineOutputStream;
import quararix.offline.output.ZipOfflineOutputStream;
import quararix.util.CommonErrorCode;

public enum OfflineFileType {
	ZIP("zip", "application/x-zip-compressed", false, ZipOfflineOutputStream.class),
	MHT("mht", "message/rfc822", true, MhtOfflineOutputStream.class),;
	private final String ext;
	/**
	 * True only for MHT; ZIP is false.
	 */
	private final boolean gzip;
	private final String contentType;
	private final Class<? extends IOfflineOutputStream> clz;

	/**
	 * The arguments come in the order ext, contentType, gzip, clz, so each constant gives the
	 * content type second and the gzip flag third, which is not the field order.
	 */
	OfflineFileType(String ext, String contentType, boolean gzip, Class<? extends IOfflineOutputStream> clz) {
		this.ext = ext;
		this.contentType = contentType;
		this.gzip = gzip;
		this.clz = clz;
	}

	public String getExt() {
		return ext;
	}

	public boolean isGzip() {
		return gzip;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Builds a new stream per call through the no-argument constructor; any reflection failure is
	 * rethrown as a QuararixException with UNKOWN_ERROR.
	 */
	public IOfflineOutputStream newInstance() {
		try {
			return clz.newInstance();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
