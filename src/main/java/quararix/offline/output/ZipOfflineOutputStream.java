/*
 * Writes offline resources as entries of a ZIP archive. Each resource name becomes one entry the
 * first time it appears. A repeated name is written into a throwaway memory buffer, so only its
 * first content reaches the archive.
 */
package quararix.offline.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import quararix.offline.IOfflineOutputStream;

public class ZipOfflineOutputStream implements IOfflineOutputStream {
	private ZipOutputStream zip;
	private OutputStream out;
	/**
	 * Names already added as entries. It guards against adding the same entry name twice.
	 */
	private final HashSet<String> zipRes = new HashSet<String>();

	public ZipOfflineOutputStream() {

	}

	@Override
	public void init(OutputStream os, String alias) {
		zip = new ZipOutputStream(os);
	}

	@Override
	public void startResource(String name) throws IOException {
		if (!zipRes.contains(name)) {
			ZipEntry entry = new ZipEntry(name);
			zip.putNextEntry(entry);
			zipRes.add(name);
			out = zip;
		} else {
			// Duplicate name: its writes go to a buffer that is never read, so they are dropped.
			out = new ByteArrayOutputStream();
		}
	}

	/**
	 * Nothing to do here, because starting the next entry or closing the archive ends the current
	 * entry.
	 */
	@Override
	public void endResource() throws IOException {
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	@Override
	public void write(byte[] buff) throws IOException {
		out.write(buff);
	}
	
	@Override
	public void write(byte[] buff, int offset, int length) throws IOException {
		out.write(buff, offset, length);
	}
	
	@Override
	public void close() throws IOException {
		// Finishes the archive and closes the stream passed to init.
		zip.close();
	}
}
