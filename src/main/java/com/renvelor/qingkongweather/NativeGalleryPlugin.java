/*
 * Saves a base64-encoded PNG sent from the web layer into user storage. From Android 10 onward it
 * inserts a pending image into the shared Pictures collection, writes the bytes, then clears the
 * pending flag. On older versions it opens the system create-document picker and writes the file
 * in the activity callback. Both paths resolve with the written content URI as a string.
 */
package com.renvelor.qingkongweather;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

@CapacitorPlugin(name = "NativeGallery")
public class NativeGalleryPlugin extends Plugin {

    @PluginMethod
    public void saveImage(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) {
            call.reject("图片数据为空，无法保存。");
            return;
        }

        byte[] imageBytes;
        try {
            // Decoding here rejects malformed base64 before any gallery entry is created or picker
            // is opened.
            imageBytes = Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            call.reject("图片数据无效，无法保存。", error);
            return;
        }
        // Input that decodes to zero bytes is rejected the same way as a missing value.
        if (imageBytes.length == 0) {
            call.reject("图片数据为空，无法保存。");
            return;
        }

        String fileName = call.getString("fileName", "诗云天气.png");
        // Android 10 (API 29) is the first level with RELATIVE_PATH and IS_PENDING, which the
        // media-store path needs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore(call, imageBytes, fileName);
        } else {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            // Keeps the call alive across the picker so the callback can still resolve or reject
            // it.
            call.setKeepAlive(true);
            // The string names the callback method below, which Capacitor invokes when the picker
            // returns.
            startActivityForResult(call, intent, "saveToDocument");
        }
    }

    @ActivityCallback
    private void saveToDocument(PluginCall call, ActivityResult result) {
        // No call is available to answer, so there is nothing to do.
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("已取消保存。");
            return;
        }
        Uri target = result.getData().getData();
        if (target == null) {
            call.reject("未选择保存位置。");
            return;
        }
        try (OutputStream output = getContext().getContentResolver().openOutputStream(target)) {
            if (output == null) throw new IOException("无法打开所选保存位置。");
            // The bytes are decoded again from the call's data, because only the call reaches this
            // callback. A bad value raises IllegalArgumentException, which is caught below.
            output.write(readImageBytes(call));
        } catch (IOException | IllegalArgumentException error) {
            call.reject("图片保存失败，请检查所选位置后重试。", error);
            return;
        }
        JSObject payload = new JSObject();
        payload.put("uri", target.toString());
        call.resolve(payload);
    }

    private byte[] readImageBytes(PluginCall call) {
        String data = call.getString("data");
        if (data == null || data.isEmpty()) throw new IllegalArgumentException("图片数据为空。");
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Creates the gallery entry, writes it, and publishes it. If a write or update fails, the
     * entry is removed so no half-written image is left behind.
     */
    private void saveToMediaStore(
        PluginCall call,
        byte[] imageBytes,
        String fileName
    ) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/诗云天气");
        // A pending entry stays hidden from other apps until the flag is set back to 0 after
        // writing.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri uri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            call.reject("无法创建相册图片，请稍后重试。");
            return;
        }
        try {
            try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("无法写入相册图片。");
                output.write(imageBytes);
            }
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // A return of zero rows means the pending flag was not cleared, so this counts as a
            // failure.
            if (getContext().getContentResolver().update(uri, values, null, null) == 0) {
                throw new IOException("无法完成相册图片保存。");
            }
            JSObject payload = new JSObject();
            payload.put("uri", uri.toString());
            call.resolve(payload);
        } catch (IOException | IllegalArgumentException error) {
            // Deletes the entry created by insert, so a failed save leaves no empty or
            // still-pending image.
            getContext().getContentResolver().delete(uri, null, null);
            call.reject("图片保存到相册失败，请稍后重试。", error);
        }
    }
}
