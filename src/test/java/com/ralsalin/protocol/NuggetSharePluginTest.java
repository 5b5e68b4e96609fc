/*
 * Tests NuggetShare's shareImage and saveImage with a small byte array sent as base64. Sharing
 * writes the bytes to a cache file and offers them through a chooser as a read-granted content
 * URI. Only one image operation runs at a time, and the share resolves with a channel named from
 * the package the chooser reports. Bad input must fail both calls and leave no cache file or media
 * row. Saving inserts a MediaStore row under Pictures/Nugget whose file holds the exact bytes.
 */
package com.ralsalin.protocol;

import static com.ralsalin.protocol.NuggetRTCPluginTest.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NuggetSharePluginTest {

    /**
     * Eleven bytes that the tests compare byte for byte after each round trip.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    private static final JSONObject PNG = json("{mimeType:'image/png'}");

    static {
        try {
            PNG.put("base64", Base64.encodeToString(IMAGE, Base64.NO_WRAP));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void shareExposesTheImageAndResolvesWithThePickedChannel() throws Exception {
        AppHost host = AppHost.start();
        String id = host.post("NuggetShare", "shareImage", PNG);
        Intent chooser = host.chooser().intent;
        // The chooser wraps the SEND intent, which carries the image only as the stream URI plus
        // the read-grant flag.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The authority must be the app's file provider, and reading the URI back through the
        // content resolver returns the original bytes.
        assertEquals("com.ralsalin.protocol.fileprovider", uri.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(IMAGE, in.readAllBytes());
        }
        // Exactly one cache file exists, and its name ends in .png.
        File[] cached = new File(host.app.getCacheDir(), "nugget-share").listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].getName().endsWith(".png"));

        // While the first share waits on the chooser, a second call is refused at once.
        assertEquals("已有图片操作正在进行", host.call("NuggetShare", "shareImage", PNG).getJSONObject("error").getString("message"));
        // Only once the chooser is answered does the first call resolve, with the channel mapped
        // from the chosen package.
        host.answerChooser("com.tencent.mm");
        assertEquals("{\"completed\":true,\"channel\":\"wechat\"}", host.answer(id).getJSONObject("data").toString());
    }

    @Test
    public void theChoosersAnswerGivesTheChannel() throws Exception {
        AppHost host = AppHost.start();
        // Unknown packages map to other, and no pick (null) gives completed false with no channel.
        String[][] cases = {{"com.zhiliaoapp.musically", "{\"completed\":true,\"channel\":\"douyin\"}"},
                {"org.example.notes", "{\"completed\":true,\"channel\":\"other\"}"},
                {null, "{\"completed\":false}"}};
        for (String[] c : cases) {
            String id = host.post("NuggetShare", "shareImage", PNG);
            host.answerChooser(c[0]);
            assertEquals(c[1], host.answer(id).getJSONObject("data").toString());
        }
    }

    @Test
    public void badImagesAreRejected() throws Exception {
        AppHost host = AppHost.start();
        // A gif type, a missing base64, a missing mimeType and a five-character base64 must each
        // fail both calls.
        JSONObject[] bad = {json("{base64:'AAAA', mimeType:'image/gif'}"), json("{mimeType:'image/png'}"),
                json("{base64:'AAAA'}"), json("{base64:'AAAAA', mimeType:'image/jpeg'}")};
        for (JSONObject options : bad) {
            assertFalse(options.toString(), host.call("NuggetShare", "shareImage", options).getBoolean("success"));
            assertFalse(options.toString(), host.call("NuggetShare", "saveImage", options).getBoolean("success"));
        }
        // Neither call may leave a file: the cache folder is either absent or empty.
        assertFalse(new File(host.app.getCacheDir(), "nugget-share").exists() && new File(host.app.getCacheDir(), "nugget-share").list().length > 0);
        assertTrue(host.media.rows.isEmpty());
    }

    @Test
    public void saveWritesTheBytesIntoPicturesNugget() throws Exception {
        AppHost host = AppHost.start();
        assertTrue(host.call("NuggetShare", "saveImage", PNG).getJSONObject("data").getBoolean("saved"));
        Uri row = host.media.rows.keySet().iterator().next();
        assertTrue(row.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        ContentValues values = host.media.rows.get(row);
        assertEquals("Pictures/Nugget", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The row ends with IS_PENDING 0, so MediaStore shows it to other apps once written.
        assertEquals(0, (int) values.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(IMAGE, Files.readAllBytes(host.media.files.get(row).toPath()));
    }
}
