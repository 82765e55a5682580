/*
 * Static helpers for copying streams, reading whole streams into memory and caching app assets
 * under the cache directory. cacheAsset builds the cache path and opens the asset through
 * openGzipAsset, then copies it to disk with writeStream. openGzipAsset can first drop listed byte
 * positions through SkippingInputStream and then unwraps gzip layers. isBinary is a separate
 * heuristic over byte arrays.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class FileUtils {

    /**
     * Shared by every writeStream call rather than allocated per call.
     */
    public static final byte[] buffer = new byte[10240];

    public static void writeStream(File file, InputStream stream) {
        try (OutputStream out = new FileOutputStream(file)) {
            int count = 0;
            while (true) {
                int b = stream.read(buffer);
                if (b <= 0) break;
                out.write(buffer, 0, b);
                count += b;
                // Once more than 10,000,000 bytes have been written since the last reset, the
                // counter restarts and freeMemory is called.
                if (count > 10000000) {
                    count = 0;
                    Runtime.getRuntime().freeMemory();
                }
            }
            Logger.info("FileUtils", "File cached");
        }
        catch (Exception e) {
            // Errors are only logged; the partly written file is removed, so it is never taken
            // for a cached one.
            Logger.info("FileUtils", "Could not cache file. " + e.getClass().getName());
            file.delete();
        }
    }

    /**
     * Reads until end of stream and reports the running total of bytes, not a percentage, to the
     * listener after each chunk; the input is closed even when reading fails.
     */
    public static byte[] readAllWithProgress(InputStream in, DownloadTask listener) throws IOException {
        byte[] buf = new byte[2048];
        int r;

        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int progress = 0;
            while ((r = in.read(buf)) != -1) {
                b.write(buf, 0, r);
                progress += r;
                if (listener!=null) listener.onProgressUpdate(progress);
            }
            return b.toByteArray();
        }
        finally {
            in.close();
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return readAllWithProgress(in, null);
    }

    /**
     * Copies until end of stream; only the output stream is closed, and the input stays open for
     * the caller.
     */
    public static void copyStream(OutputStream outputStream, InputStream stream) throws IOException {
        try {
            final byte[] buffer = new byte[2048];
            for (;;) {
                final int count = stream.read(buffer);
                if (count == -1) break;
                outputStream.write(buffer, 0, count);
            }
        }
        finally {
            outputStream.close();
        }
    }

    public static String getCacheDir() {
        return AppEnvironment.getInstance().getCacheDirPath();
    }

    public static File getCacheFile(String fileName) {
        return new File(getCacheDir() + "/" + fileName);
    }

    // Opens the asset, drops the listed byte positions and unwraps gzipLevel layers of gzip
    public static InputStream openGzipAsset(String assetName, int gzipLevel, List<Integer> skipBytes) throws IOException {
        InputStream input = AppEnvironment.getInstance().openAsset(assetName);

        if (skipBytes!=null) input =  new SkippingInputStream(input, skipBytes);
        int level = 0;
        // Each level adds another GZIPInputStream, so 2 reads a gzip file nested inside a gzip
        // file and 0 returns the asset bytes as they are. Skipping applies to the raw asset bytes
        // before decompression.
        while (level < gzipLevel) {
            input = new GZIPInputStream(input);
            level++;
        }
        return input;
    }

    public static File cacheAsset(String outputFileName, String assetName, int gzipLevel, List<Integer> skipBytes) {
        File cache = getCacheFile(outputFileName);
        // An existing file is reused without checking its content. The file is returned even when
        // caching failed; in that case writeStream has removed it or it was never created.
        if (!cache.exists()) {
            Logger.info("FileUtils", "Trying to cache " + assetName);
            InputStream input = null;
            try {
                input = openGzipAsset(assetName, gzipLevel, skipBytes);
                writeStream(cache, input);
            }
            catch (Exception e) {
                Logger.errorWithThrowable("FileUtils", "Cannot cache asset " + assetName, e);
            }
            finally {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
        return cache;
    }

    /**
     * Any byte from 0 to 8 marks the data as binary at once. Otherwise it counts as binary only if
     * more than 95 percent of bytes are outside tab, newline, form feed, carriage return and
     * printable ASCII. An empty array returns false.
     */
    public static boolean isBinary(byte[] buffer) {
        int countAscii = 0;
        int countSpecial = 0;

        for (int i = 0; i < buffer.length; i++) {
            // Java bytes are signed: bytes of 0x80 and above (UTF-8 letters) count as special.
            if (buffer[i] >= 0 && buffer[i] < 9) return true;
            if ((buffer[i] == 9) || (buffer[i] == 10) || (buffer[i] == 12) || (buffer[i] == 13) || ((buffer[i]>=32)&&(buffer[i]<=126))) {
                countAscii++;
            }
            else {
                countSpecial++;
            }
        }

        if (countSpecial == 0) return false;
        // Integer division truncates: 96 special bytes of 100 give 96 and true, while 959 of 1000
        // give 95 and false.
        return (100 * countSpecial / (countAscii + countSpecial)) > 95;
    }

    public static void writeBytes(String fileName, byte[] data) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
            out.write(data, 0, data.length);
        }
        finally {
            if (out!=null) out.close();
        }
    }

    // Skips the bytes at the given positions of the wrapped stream
    public static class SkippingInputStream extends InputStream {

        public List<Integer> skipIndexes;
        public InputStream stream;
        /**
         * Starts at -1 so the first byte read is position 0; positions count bytes of the wrapped
         * stream, skipped ones included.
         */
        public int position = -1;

        public SkippingInputStream(InputStream input, List<Integer> skipBytes) {
            stream = input;
            skipIndexes = new ArrayList<Integer>(skipBytes);
        }

        @Override
        public int read() throws IOException {
            position++;
            // The matched position is removed by value, its byte is read and discarded, and read
            // recurses so adjacent positions are skipped too. Skipping 0 and 2 from A B C D yields
            // B, then D. The list becomes null once empty, so later reads skip the lookup.
            if (skipIndexes != null && skipIndexes.contains(position)) {
                skipIndexes.remove((Integer) position);
                if (skipIndexes.size() == 0) skipIndexes = null;
                stream.read();
                return read();
            }
            return stream.read();
        }
    }
}
