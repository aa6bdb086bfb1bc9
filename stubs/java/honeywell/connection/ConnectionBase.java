/*
 * Stand-in for honeywell.connection.ConnectionBase of the printer maker's SDK (not served by any
 * public repository): an abstract byte transport to a printer. A concrete connection supplies
 * open/close and the raw byte primitives; the String writes and the buffered, terminator-based
 * reads used by the configuration readers are built on them here.
 */
package honeywell.connection;

import java.nio.charset.StandardCharsets;

public abstract class ConnectionBase {

    /** Received bytes not yet returned by a read, one char per byte. */
    private final StringBuilder m_ReadBuffer = new StringBuilder();

    public abstract boolean getIsOpen();

    public abstract void open() throws Exception;

    public abstract void close() throws Exception;

    /** Sends length bytes of buffer starting at offset. */
    public abstract void write(byte[] buffer, int offset, int length);

    /**
     * Copies the bytes received so far into buffer without waiting.
     *
     * @return the number of bytes copied, 0 when nothing has arrived
     */
    protected abstract int readAvailable(byte[] buffer) throws Exception;

    /** Sends the string one byte per character. */
    public void write(String data) throws Exception {
        byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
        write(bytes, 0, bytes.length);
    }

    /** Drops everything received and not yet read. */
    public void clearReadBuffer() throws Exception {
        m_ReadBuffer.setLength(0);
        while (fill() > 0) {
            m_ReadBuffer.setLength(0);
        }
    }

    /**
     * Reads until the terminator has arrived or timeout milliseconds have passed.
     *
     * @return the data up to and including the terminator, or all data received when it timed out
     */
    public String read(String terminator, int timeout) throws Exception {
        int end = waitFor(terminator, 0, timeout);
        return take(end == -1 ? m_ReadBuffer.length() : end + terminator.length());
    }

    /**
     * Reads until the terminator and the rest of the line it is on have arrived, or timeout
     * milliseconds have passed.
     *
     * @return the data up to and including that line's end, or all data received when it timed out
     */
    public String readLine(String terminator, int timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        int start = waitFor(terminator, 0, timeout);
        if (start == -1) {
            return take(m_ReadBuffer.length());
        }
        int lineEnd = waitFor("\n", start + terminator.length(), (int) Math.max(0, deadline - System.currentTimeMillis()));
        return take(lineEnd == -1 ? m_ReadBuffer.length() : lineEnd + 1);
    }

    private int waitFor(String text, int from, int timeout) throws Exception {
        long deadline = System.currentTimeMillis() + timeout;
        int index;
        while ((index = m_ReadBuffer.indexOf(text, from)) == -1) {
            if (fill() == 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return -1;
                }
                Thread.sleep(10);
            }
        }
        return index;
    }

    private int fill() throws Exception {
        byte[] chunk = new byte[1024];
        int count = readAvailable(chunk);
        for (int i = 0; i < count; i++) {
            m_ReadBuffer.append((char) (chunk[i] & 0xFF));
        }
        return count;
    }

    private String take(int length) {
        String data = m_ReadBuffer.substring(0, length);
        m_ReadBuffer.delete(0, length);
        return data;
    }
}
