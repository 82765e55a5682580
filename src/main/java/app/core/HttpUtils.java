/*
 * Blocking HTTP GET helpers built on HttpURLConnection. downloadWithProgress opens a configured
 * connection and connects on a worker thread under a time limit in waitForConnection. It then
 * reads the body into memory through FileUtils, reporting progress to an optional DownloadTask,
 * and always disconnects afterwards. fetchContentLength makes its own request just to read the
 * body size.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HttpUtils {

    public static void waitForConnection(final HttpURLConnection connection, int timeout) throws IOException {
        // Connecting runs on a one-off thread so the wait can be bounded by half the timeout; a
        // 15000 ms timeout waits 7500 ms.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        long t0 = System.currentTimeMillis();

        final Future<Boolean> future = executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return tryConnect(connection);
            }
        });
        try {
            if (!future.get(timeout / 2, TimeUnit.MILLISECONDS)) throw new IOException();
        }
        catch (Exception e) {
            // A timeout, a failed connect where tryConnect returns false, or an interrupted wait
            // all surface as the same IOException.
            throw new IOException("Could not open connection after " + (timeout/2) + "ms");
        }
        finally {
            // shutdown does not stop a connect still in progress; it only lets the thread end once
            // that call returns.
            executor.shutdown();
        }

        Logger.info("HttpUtils", "Http connection stablished after " + (System.currentTimeMillis() - t0) + " ms.");
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return readAllWithProgress(in, null);
    }

    public static byte[] readAllWithProgress(InputStream in, DownloadTask listener) throws IOException {
        return FileUtils.readAllWithProgress(in, listener);
    }

    public static byte[] downloadBytes(URL url) throws IOException {
        return downloadWithListener(url, null);
    }

    public static byte[] downloadBytesWithTimeout(URL url, int timeout) throws IOException {
        return downloadWithProgress(url, timeout, null);
    }

    public static byte[] downloadWithProgress(URL url, int timeout, DownloadTask listener) throws IOException {
        byte[] result;
        HttpURLConnection con = null;
        try {
            con = openGetConnection(url, timeout);
            // Sets a browser-like User-Agent before the connection is made.
            con.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");
            waitForConnection(con, timeout);
            result = readAllWithProgress(con.getInputStream(), listener);
        }
        finally {
            if (con != null) con.disconnect();
        }
        return result;
    }

    public static byte[] downloadWithListener(URL url, DownloadTask listener) throws IOException {
        return downloadWithProgress(url, 15000, listener);
    }

    public static int fetchContentLength(URL url, int timeout) throws IOException {
        int result;
        HttpURLConnection con = null;
        try {
            con = openGetConnection(url, timeout);
            // Opening the input stream sends the request so the Content-Length header is
            // available; getContentLength gives -1 when the server sends none.
            con.getInputStream();
            result = con.getContentLength();
        }
        finally {
            if (con!=null) con.disconnect();
        }
        return result;
    }

    public static Boolean tryConnect(HttpURLConnection connection) throws Exception {
        try {
            connection.connect();
            // Failures become FALSE rather than exceptions, and waitForConnection turns that into
            // its IOException.
            return Boolean.TRUE;
        }
        catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    public static HttpURLConnection openGetConnection(URL url, int timeout) throws IOException {
        return openConnection(url, "GET", timeout);
    }

    public static HttpURLConnection openConnection(URL url, String requestMethod, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(requestMethod);
        // The connect timeout is a third of the budget and the read timeout the full budget, so
        // 15000 ms gives 5000 and 15000.
        connection.setConnectTimeout(timeout/3);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        return connection;
    }
}
