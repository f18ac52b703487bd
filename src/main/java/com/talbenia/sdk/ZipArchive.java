package com.talbenia.sdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * A zip archive unpacked into the app's files folder, whose files are addressed by zip:// URLs.
 */
public class ZipArchive {
    /**
     * The prefix that isZipUrl tests and translateZipUrl strips.
     */
    private static final String SCHEME = "zip://";
    /**
     * The folder under filesDir/zip that this archive was unpacked into.
     */
    private final File dir;

    private ZipArchive(File dir) {
        this.dir = dir;
    }

    /**
     * Unpacks a zip file off the main thread and reports to the callback on the main thread.
     */
    public static void clone(Context context, File zip, Callback callback) {
        unpack(context, zip, 0, callback);
    }

    /**
     * Unpacks a zip raw resource off the main thread and reports to the callback on the main
     * thread.
     */
    public static void clone(Context context, int rawRes, Callback callback) {
        unpack(context, null, rawRes, callback);
    }

    /**
     * Tells whether the URL uses the zip:// scheme.
     */
    public static boolean isZipUrl(String url) {
        // Null is not a zip URL.
        return url != null && url.startsWith(SCHEME);
    }

    /**
     * Turns a zip:// URL into the file: URL of the unpacked file; other URLs come back unchanged.
     */
    public String translateZipUrl(String url) {
        if (!isZipUrl(url))
            return url;
        return Uri.fromFile(new File(dir, url.substring(SCHEME.length()))).toString();
    }

    private static void unpack(final Context context, final File zip, final int rawRes,
                               final Callback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The folder is named after the source, so the same source reuses it.
                    String name = zip != null ? "file_" + Integer.toHexString(
                            zip.getAbsolutePath().hashCode())
                            : "raw_" + context.getResources().getResourceEntryName(rawRes);
                    InputStream in = zip != null ? new FileInputStream(zip)
                            : context.getResources().openRawResource(rawRes);
                    final ZipArchive archive = new ZipArchive(
                            new File(context.getFilesDir(), "zip/" + name));
                    // Runs on the worker thread. onSuccess is posted only after extract returns,
                    // so it follows every progress post.
                    archive.extract(in, main, callback);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(archive);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Empties the folder and unpacks the stream into it, posting the share of bytes read after
     * each entry. A stream without any entry is not a zip and fails.
     */
    private void extract(InputStream in, Handler main, final Callback callback) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        try {
            // Clears the whole folder first, so files from an earlier unpack cannot remain.
            delete(dir);
            // The bytes the source reports at the start, at least 1 so the progress division never
            // divides by zero.
            int size = Math.max(1, in.available());
            byte[] buffer = new byte[8192];
            int entries = 0;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                entries++;
                // Entry names are resolved relative to dir.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    // A directory entry writes no file and posts no progress.
                    file.mkdirs();
                    continue;
                }
                // Creates parents, since an entry's folders need not come as separate entries
                // first.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int n;
                    // zip.read stops at the end of the current entry, not the end of the archive.
                    while ((n = zip.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                } finally {
                    // Closed in finally so a failed write does not leave the file open.
                    out.close();
                }
                // Progress is the share of source bytes no longer available. With size 1000 and
                // 250 left, it is 75.
                final int progress = (int) (100L * (size - in.available()) / size);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(progress);
                    }
                });
            }
            // Directory entries count too, so an archive holding only folders passes.
            if (entries == 0)
                throw new ZipException("Not a zip archive");
        } finally {
            // Closing the ZipInputStream also closes the source stream.
            zip.close();
        }
    }

    private static void delete(File file) {
        // Null for a plain or missing file, which is then deleted directly.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        // Children are deleted before their folder, since a folder must be empty to delete.
        file.delete();
    }

    /**
     * Receives the unpacking progress in percent, then the archive or the error, on the main
     * thread.
     */
    public interface Callback {
        /**
         * Called zero or more times with 0 to 100 before exactly one of onSuccess or onError.
         */
        void onProgress(int progress);

        void onSuccess(ZipArchive archive);

        void onError(Exception e);
    }
}
