/*
 * Drives the NativeGallery plugin's saveImage call through the web layer and checks where the
 * decoded bytes end up. On the default SDK the test expects a MediaStore insert marked pending, a
 * write to the returned URI, and then an update that clears the pending flag. Below Android 10 it
 * expects a create-document picker, and the bytes go to the URI that picker returns. Robolectric's
 * shadow content resolver records each insert and update and hands out streams registered per URI,
 * which is how the bytes are captured.
 */
package com.renvelor.qingkongweather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeGalleryPluginTest {
    private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13 };
    /**
     * The plugin's data option carries Base64 without line breaks inside a JSON string.
     */
    private static final String DATA = Base64.encodeToString(PNG, Base64.NO_WRAP);

    private WebLayer web;
    private ShadowContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        web = new WebLayer();
        resolver = shadowOf(web.activity.getContentResolver());
    }

    /**
     * Registers a stream that collects whatever the plugin writes to this URI. It must be in place
     * before the call, because call runs the plugin until both threads are idle.
     */
    private ByteArrayOutputStream capture(String uri) {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse(uri), written);
        return written;
    }

    @Test
    public void savesThePngAsAPendingPictureThenResolvesWithItsUri() throws Exception {
        // The test expects the shadow resolver to number inserted rows 1 and 2 in call order. The
        // named save lands at .../1 and the default-named one at .../2.
        ByteArrayOutputStream named = capture("content://media/external/images/media/1");
        ByteArrayOutputStream unnamed = capture("content://media/external/images/media/2");

        String id = web.call("NativeGallery", "saveImage", "{\"data\":\"" + DATA + "\",\"fileName\":\"sky.png\"}");
        String defaultName = web.call("NativeGallery", "saveImage", "{\"data\":\"" + DATA + "\"}");

        assertEquals("content://media/external/images/media/1", web.resolved(id).getString("uri"));
        assertArrayEquals(PNG, named.toByteArray());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        assertEquals("sky.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/诗云天气", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals(1, (int) values.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        ContentValues update = resolver.getUpdateStatements().get(0).getContentValues();
        // The update carries one key only: it clears the pending flag and sets no other column.
        assertEquals(1, update.size());
        assertEquals(0, (int) update.getAsInteger(MediaStore.Images.Media.IS_PENDING));

        assertEquals("content://media/external/images/media/2", web.resolved(defaultName).getString("uri"));
        assertArrayEquals(PNG, unnamed.toByteArray());
        assertEquals("诗云天气.png", resolver.getInsertStatements().get(1).getContentValues()
            .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void rejectsEmptyUndecodableAndMalformedData() throws Exception {
        // Data made only of newlines counts as empty, the same as an empty string. A lone "A" is
        // not empty, but it does not decode.
        assertEquals("图片数据为空，无法保存。", web.rejection(web.call("NativeGallery", "saveImage", "{\"data\":\"\"}")));
        assertEquals("图片数据为空，无法保存。", web.rejection(web.call("NativeGallery", "saveImage", "{\"data\":\"\\n\\n\"}")));
        assertEquals("图片数据无效，无法保存。", web.rejection(web.call("NativeGallery", "saveImage", "{\"data\":\"A\"}")));
        // None of the rejected calls reached the MediaStore, so the data is checked before any
        // insert.
        assertEquals(0, resolver.getInsertStatements().size());
    }

    @Test
    public void belowAndroid10ThePickersResultReachesSaveToDocument() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Android 9 (API 28) is below Android 10, so saveImage must take the document-picker path
        // instead of the MediaStore.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            String picked = web.call("NativeGallery", "saveImage", "{\"data\":\"" + DATA + "\",\"fileName\":\"sky.png\"}");
            Intent picker = shadowOf(web.activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
            assertEquals("image/png", picker.getType());
            assertEquals("sky.png", picker.getStringExtra(Intent.EXTRA_TITLE));

            // This is registered after the picker started and still catches the bytes, because
            // they are written only once the result arrives.
            ByteArrayOutputStream written = capture("content://documents/sky.png");
            shadowOf(web.activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://documents/sky.png")));
            web.idle();
            assertEquals("content://documents/sky.png", web.resolved(picked).getString("uri"));
            assertArrayEquals(PNG, written.toByteArray());

            String cancelled = web.call("NativeGallery", "saveImage", "{\"data\":\"" + DATA + "\"}");
            picker = shadowOf(web.activity).getNextStartedActivityForResult().intent;
            shadowOf(web.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
            web.idle();
            // A cancelled picker rejects the call. Neither save on this SDK touched the
            // MediaStore.
            assertEquals("已取消保存。", web.rejection(cancelled));
            assertEquals(0, resolver.getInsertStatements().size());
        } finally {
            // SDK_INT is a static field that outlives this test, so it is put back even when an
            // assertion above fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
