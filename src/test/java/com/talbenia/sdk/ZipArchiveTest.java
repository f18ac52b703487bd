package com.talbenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.talbenia.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZipArchiveTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Records the order of the callbacks.
     */
    private final StringBuilder log = new StringBuilder();
    private ZipArchive archive;
    private Exception error;

    private void unpack(Object source) throws Exception {
        ZipArchive.Callback callback = new ZipArchive.Callback() {
            public void onProgress(int progress) {
                log.append('p');
            }

            public void onSuccess(ZipArchive a) {
                log.append('s');
                archive = a;
            }

            public void onError(Exception e) {
                error = e;
            }
        };
        // clone has one overload for a File and one for a raw resource id.
        if (source instanceof File)
            ZipArchive.clone(context, (File) source, callback);
        else
            ZipArchive.clone(context, (Integer) source, callback);
        // Waits at most 500 rounds of 10 ms, about five seconds, and stops as soon as success or
        // an error lands.
        for (int i = 0; i < 500 && archive == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String read(String zipUrl) throws Exception {
        Uri uri = Uri.parse(archive.translateZipUrl(zipUrl));
        // Translated zip URLs point into local files.
        assertEquals("file", uri.getScheme());
        return new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "UTF-8");
    }

    @Test
    public void rawResourceUnpacksAndTranslatesZipUrls() throws Exception {
        unpack(R.raw.site);
        // At least one progress, then a single success, and nothing after it.
        assertTrue(log.toString(), log.toString().matches("p+s"));
        assertEquals("<p>home</p>", read("zip://index.html"));
        assertEquals("<p>page</p>", read("zip://sub/page.html"));
        assertTrue(ZipArchive.isZipUrl("zip://index.html"));
        assertFalse(ZipArchive.isZipUrl("https://example.com/"));
        // URLs outside the zip scheme come back unchanged, and null stays null.
        assertEquals("https://example.com/", archive.translateZipUrl("https://example.com/"));
        assertNull(archive.translateZipUrl(null));
    }

    @Test
    public void fileUnpacks() throws Exception {
        File zip = new File(context.getCacheDir(), "site.zip");
        // Copying the resource to the cache gives the File overload a real archive.
        Files.copy(context.getResources().openRawResource(R.raw.site), zip.toPath());
        unpack(zip);
        assertEquals("<p>home</p>", read("zip://index.html"));
    }

    @Test
    public void brokenOrMissingArchiveReachesOnError() throws Exception {
        File broken = new File(context.getCacheDir(), "broken.zip");
        // Plain text bytes serve as a broken archive.
        Files.write(broken.toPath(), "not a zip".getBytes());
        unpack(broken);
        assertNotNull(error);
        // Cleared so that the next wait does not stop at once on the old error.
        error = null;
        unpack(new File(context.getCacheDir(), "missing.zip"));
        assertNotNull(error);
        // Neither attempt reached onSuccess, so archive was never set.
        assertNull(archive);
    }
}
