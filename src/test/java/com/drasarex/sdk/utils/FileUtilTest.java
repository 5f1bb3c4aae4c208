/*
 * Tests FileUtil's disk helpers using Robolectric's application context and a temporary folder. It
 * covers copying an asset folder with and without overwriting, reading JSON configs, looking up
 * key ids by file name, writing a bitmap as JPEG, and the log line written by transForm. Results
 * are read back from disk or from the shadow log.
 */
package com.drasarex.sdk.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads the whole file as a string in the platform charset, so copied and overwritten contents
     * can be compared.
     */
    String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copiesAssetsKeepingOrOverwritingFilesAndReadsTheConfig() throws Exception {
        String target = dir.getRoot() + "/out/";
        File copied = new File(target, "a.txt");
        assertTrue(FileUtil.CopyAssets2SDcard(context, "copy", target, false));
        assertEquals("a\n", read(copied));
        // With overwrite false an existing file is kept: after saveByte writes "changed", a second
        // copy leaves it alone. With true, the asset's "a\n" replaces it.
        FileUtil.saveByte("changed".getBytes(), copied.getPath());
        FileUtil.CopyAssets2SDcard(context, "copy", target, false);
        assertEquals("changed", read(copied));
        FileUtil.CopyAssets2SDcard(context, "copy", target, true);
        assertEquals("a\n", read(copied));
        // The app's own config comes back with an empty "key" array.
        assertEquals(0, FileUtil.getConfig(context).getJSONArray("key").length());
    }

    @Test
    public void readsJsonConfigsAndFindsKeyIds() throws Exception {
        File file = dir.newFile("keys.json");
        FileUtil.saveByte("{\"key\":[{\"fileName\":\"a.pgm\",\"keyId\":\"k1\"}]}".getBytes(), file.getPath());
        JSONObject json = FileUtil.readJsonConfig(file.getPath());
        // getKeyId returns the keyId of the entry whose fileName matches, and an empty string when
        // no entry does.
        assertEquals("k1", FileUtil.getKeyId("a.pgm", json));
        assertEquals("", FileUtil.getKeyId("b.pgm", json));
        // readJsonConfig returns null both for a directory and for a path that does not exist.
        assertNull(FileUtil.readJsonConfig(dir.getRoot().getPath()));
        assertNull(FileUtil.readJsonConfig(dir.getRoot() + "/missing.json"));
    }

    @Test
    public void savesJpegAndLogs() throws Exception {
        File file = new File(dir.getRoot(), "shot.jpg");
        FileUtil.saveBitmap(file.getPath(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // A JPEG file begins with the bytes FF D8, its start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        new FileUtil().transForm();
        // The expected log prefix is the epoch milliseconds of a fixed day, parsed in the default
        // time zone, followed by "time ".
        String expected = new SimpleDateFormat("yyyy-MM-dd").parse("2018-01-01").getTime() + "time ";
        assertTrue(ShadowLog.getLogsForTag("HiARSDK").get(0).msg.startsWith(expected));
    }
}
