/* Stand-in for the BI server's FakeHttpResponse: a response writing its body to the given stream; closing its
 * output leaves that stream open. */
package quararix.fake;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class FakeHttpResponse implements HttpServletResponse {
	private final OutputStream out;
	private final Map<String, String> headers = new HashMap<String, String>();
	private String characterEncoding = "UTF-8";
	private String contentType;
	private int status = 200;
	private PrintWriter writer;
	private final ServletOutputStream stream = new ServletOutputStream() {
		public void write(int b) throws IOException {
			out.write(b);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		public void close() throws IOException {
			flush();
		}

		public boolean isReady() {
			return true;
		}

		public void setWriteListener(WriteListener listener) {
		}
	};

	public FakeHttpResponse(OutputStream out) {
		this.out = out;
	}

	public ServletOutputStream getOutputStream() {
		return stream;
	}

	public PrintWriter getWriter() throws IOException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(stream, characterEncoding));
		return writer;
	}

	public void flushBuffer() throws IOException {
		if (writer != null)
			writer.flush();
		stream.flush();
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String charset) {
		this.characterEncoding = charset;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String type) {
		this.contentType = type;
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return 0;
	}

	public void resetBuffer() {
	}

	public boolean isCommitted() {
		// This is false even after flushBuffer or sendRedirect, where the HttpServletResponse
		// contract reports a committed response.
		return false;
	}

	public void reset() {
	}

	public void setLocale(Locale loc) {
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public void addCookie(Cookie cookie) {
	}

	public boolean containsHeader(String name) {
		return headers.containsKey(name);
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) {
		status = sc;
	}

	public void sendError(int sc) {
		status = sc;
	}

	public void sendRedirect(String location) {
		// Only the status is set; under the HttpServletResponse contract sendRedirect also sets a
		// Location header and commits the response.
		status = 302;
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * addHeader replaces any earlier value of the name here, unlike the HttpServletResponse
	 * contract, which keeps both, so getHeaders never yields more than one value.
	 */
	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
		status = sc;
	}

	public void setStatus(int sc, String sm) {
		status = sc;
	}

	public int getStatus() {
		return status;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public Collection<String> getHeaders(String name) {
		return headers.containsKey(name) ? java.util.Collections.singletonList(headers.get(name)) : new ArrayList<String>();
	}

	public Collection<String> getHeaderNames() {
		return headers.keySet();
	}
}
