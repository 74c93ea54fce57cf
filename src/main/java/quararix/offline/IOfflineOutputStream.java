/*
 * Declares the stream that offline exports write through: it is bound to an OutputStream and a
 * charset, takes bytes grouped into named resources by startResource and endResource, and is
 * closed at the end.
 */
package quararix.offline;

import java.io.IOException;
import java.io.OutputStream;

public interface IOfflineOutputStream {
    public void init(OutputStream outputStream, String charset);

    public void startResource(String name) throws IOException;

    public void endResource() throws IOException;

    public OutputStream getOutputStream();

    public void write(byte[] buff) throws IOException;

    public void write(byte[] buff, int start, int length) throws IOException;

    public void close() throws IOException;
}
