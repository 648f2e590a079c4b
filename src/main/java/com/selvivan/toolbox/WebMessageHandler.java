/*
 * Receives JSON messages from a web page over a WebMessagePort and handles two message types.
 * copyText puts up to 200,000 characters on the clipboard and replies on the same port with a
 * clipboardSaved message. saveBlob decodes base64 data into the activity's pending export fields
 * and opens the system document picker with request code 11. Any exception, including oversized
 * data, clears the pending data and shows a failure toast. Unknown types, and saveBlob while an
 * export is pending, are ignored.
 */
package com.selvivan.toolbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.IOException;

import org.json.JSONObject;

public final class WebMessageHandler extends WebMessagePort.WebMessageCallback {
    public final MainActivity activity;

    public WebMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onMessage(WebMessagePort port, WebMessage message) {
        try {
            JSONObject json = new JSONObject(message.getData());
            if ("copyText".equals(json.optString("type"))) {
                String text = json.optString("text", "");
                // Text that is too long gets a toast, and no reply is posted on the port.
                if (text.length() > 200_000) {
                    activity.showToast("复制内容过长，请分段复制");
                    return;
                }
                ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("压缩工坊", text));
                port.postMessage(new WebMessage("{\"type\":\"clipboardSaved\"}"));
                return;
            }
            // Only one export may be pending at a time
            if ("saveBlob".equals(json.optString("type")) && activity.pendingSaveData == null) {
                String encodedData = json.getString("data");
                // Caps the encoded string at 25,165,824 characters, about 18 MiB once decoded,
                // before spending memory on decoding; the decoded bytes are then capped at 16 MiB.
                if (encodedData.length() > 24 * 1024 * 1024) {
                    throw new IOException("too large");
                }

                // The field is set before the second size check, so the catch block's reset is
                // what discards an oversized result.
                activity.pendingSaveData =
                    Base64.decode(encodedData, Base64.DEFAULT);
                if (activity.pendingSaveData.length
                    > 16 * 1024 * 1024) {
                    throw new IOException("too large");
                }

                // Drops MIME parameters, so "text/plain; charset=utf-8" becomes "text/plain".
                activity.pendingSaveMimeType =
                    json.optString("mime", "application/octet-stream")
                        .split(";")[0];

                activity.startActivityForResult(new Intent(
                    Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(activity.pendingSaveMimeType)
                    .putExtra(Intent.EXTRA_TITLE,
                        MainActivity.sanitizeFileName(
                            json.optString("name", "导出文件"))),
                    11);
            }
        } catch (Exception e) {
            // Clearing this also frees the single pending slot, so a later saveBlob is accepted
            // even if launching the picker failed.
            activity.pendingSaveData = null;
            activity.showToast("无法导出此文件，请重试或使用直接下载链接");
        }
    }
}
