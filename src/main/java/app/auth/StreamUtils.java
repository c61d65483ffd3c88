package app.auth;

import com.ralvivia.freja.mobile.core.FmcLogManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Android utils for stream processing.
 */
public class StreamUtils {

    /**
     * Method closes input stream, without throwing exceptions.
     * Exceptions will be logged.
     *
     * @param inputStream - input stream for closing
     */
    public static void closeQuietly(InputStream inputStream) {
        // Null streams are ignored and close failures are only logged, so this never throws from a
        // finally block.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException exception) {
                FmcLogManager.e("WSResourceManager", "Cannot close input stream ", exception);
            }
        }
    }

    /**
     * Method closes output stream, without throwing exceptions.
     * Exceptions will be logged.
     *
     * @param outputStream - OutputStream for closing
     */
    public static void closeQuietly(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException exception) {
                FmcLogManager.e("WSResourceManager", "Cannot close output stream ", exception);
            }
        }
    }

    /**
     * Method identify all input streams, and calls for them closeQuietly method.
     *
     * @param inputStreams - array of InputStream
     */
    public static void closeAll(InputStream ... inputStreams) {
        // Each stream is closed independently, so one failure does not stop the others. Null
        // elements are skipped.
        for (InputStream inputStream : inputStreams) {
            closeQuietly(inputStream);
        }
    }

    /**
     * Method identify all outpu streams, and calls for them closeQuietly method.
     *
     * @param outputStreams - array of OutputStream
     */
    public static void closeAll(OutputStream ... outputStreams) {
        for (OutputStream outputStream : outputStreams) {
            closeQuietly(outputStream);
        }
    }

    /**
     * Method closes streams.
     *
     * @param inputStream - input stream for closing
     * @param outputStream - output stream for closing
     */
    public static void closeStreams(InputStream inputStream, OutputStream ... outputStream) {
        // The input stream is closed before the output streams.
        closeAll(inputStream);
        closeAll(outputStream);
    }

    /**
     * Disconnect the connection
     *
     * @param httpConnect - connection instance
     */
    public static void disconnect(HttpURLConnection httpConnect) {
        // A null connection is ignored.
        if (httpConnect != null) {
            httpConnect.disconnect();
        }
    }

}
