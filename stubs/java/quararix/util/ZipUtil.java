/* Stand-in for the BI server's ZipUtil. */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public class ZipUtil {
	/** Unpacks the zip file into the folder, keeping its entries' paths. */
	public static void unzipFile(File zipFile, String folder) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			for (Enumeration<ZipEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				File target = new File(folder, entry.getName());
				if (!target.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator))
					throw new IOException(entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
					in.transferTo(out);
				}
			}
		}
	}

	/** Adds the file (a folder with its contents) to the zip under the given path prefix. */
	public static void zipFile(File file, ZipOutputStream out, String base) throws IOException {
		String name = base + file.getName();
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				zipFile(child, out, name + "/");
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		try (InputStream in = new FileInputStream(file)) {
			in.transferTo(out);
		}
		out.closeEntry();
	}
}
