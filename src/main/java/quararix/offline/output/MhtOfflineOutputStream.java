/*
 * Builds a single web-archive file as a MIME "related" multipart message, compressed with GZIP on
 * close. Init adds a first HTML part that frames index.html. Each resource then goes
 * startResource, then any number of writes, then endResource. This buffers its bytes in memory and
 * adds them as a new body part. The part and buffer fields hold only the current resource, so
 * calls for different resources must not interleave.
 */
package quararix.offline.output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.OfflineModule;
import quararix.util.CommonErrorCode;

public class MhtOfflineOutputStream implements IOfflineOutputStream {
	private OutputStream os;
	private MimeMessage msg;
	private MimeBodyPart part;
	private ByteArrayOutputStream partStream;
	private MimeMultipart content;
	private String contentType;
	
	public MhtOfflineOutputStream() {

	}
	
	/**
	 * Looked up once, on the first resource, then reused for every later resource of this output.
	 */
	private ServletContext servletContext;
	private HttpServletRequest request;
	
	@Override
	public void init(OutputStream os, String title) {
		this.os = os;
		try {
			// A null mail session is enough here, because the message is only built and serialized
			// and never sent.
			msg = new MimeMessage((Session) null);
			content = new MimeMultipart("related");
			msg.setContent(content);

			// This local part shadows the field. It becomes the wrapper page whose iframe loads
			// index.html, and the title argument is inserted into its head.
			MimeBodyPart part = new MimeBodyPart();
			part.setHeader("Content-Type", "text/html;charset=UTF-8");
			part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/Offline.html");
			part.setContent(
					"<head><title>" + title + "</title></head>"
					+ "<body style='margin:0px' scroll='no'>"
					+ "<iframe width='100%' height='100%' src='index.html' border='0'></iframe>"
					+ "</body>", "text/html;charset=UTF-8");
			content.addBodyPart(part);
		} catch (MessagingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	@Override
	public void startResource(String name) throws IOException {
		try {
			String fileName = name;
			// current session
			if (servletContext == null) {
				servletContext = OfflineModule.getInstance().getStateModule().getSession().getServletContext();
				request = OfflineModule.getInstance().getStateModule().getRequest();
			}
			// Only these two scripts get a query suffix. For example "offline_rmis.js" gets a
			// Content-Location ending in "offline_rmis.js?" plus the request's offline_timestamp
			// attribute.
			if (name.equals("offline_rmis.js") || name.equals("offline_resources.js")) {
				name = name + "?" + (request.getAttribute("offline_timestamp"));
			}

			part = new MimeBodyPart();
			part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/" + name);

			// The MIME type is looked up from the unsuffixed name, so the extension is still
			// recognized. Unknown types fall back to binary. Text types gain a charset, so
			// "text/css" becomes "text/css;charset=UTF-8".
			contentType = servletContext.getMimeType(fileName);
			if (contentType == null) {
				contentType = "application/octet-stream";
			} else if (contentType.startsWith("text/")) {
				contentType += ";charset=UTF-8";
			}
			part.setHeader("Content-Type", contentType);

			// A new buffer per resource. Anything written before the next endResource goes into
			// this part only.
			partStream = new ByteArrayOutputStream();
		} catch (MessagingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	@Override
	public void endResource() throws IOException {
		try {
			// The whole buffered content is copied out and attached with the content type chosen
			// in startResource. Calling this without a prior startResource would act on a stale or
			// null part.
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(partStream.toByteArray(), contentType)));
			content.addBodyPart(part);
		} catch (MessagingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	@Override
	public OutputStream getOutputStream() {
		return partStream;
	}

	@Override
	public void write(byte[] buff) throws IOException {
		partStream.write(buff);
	}

	@Override
	public void write(byte[] buff, int offset, int length) throws IOException {
		partStream.write(buff, offset, length);
	}

	@Override
	public void close() throws IOException {
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(os);//以压缩格式输出
			// The entire message, including every added part, is serialized through the compressor
			// in one go. Closing the GZIP stream finishes the compressed data and also closes the
			// underlying stream.
			msg.writeTo(gzip);
			gzip.close();
		} catch (MessagingException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}
}
