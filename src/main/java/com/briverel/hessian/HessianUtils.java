/*
 * Static helpers for the remote API layer: one builds the ClientInfo that IPublicAPI methods take,
 * one encodes a byte array as Base64 text, and one downloads an image over HTTP into a Bitmap. The
 * channel read from the app's manifest metadata is cached after the first lookup. The byte and
 * image helpers print their errors and return null.
 */
package com.briverel.hessian;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.briverel.App;
import com.briverel.api.model.ClientInfo;
import com.briverel.utils.CommonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HessianUtils {
    /**
     * Caches the manifest channel value. It is null until the first lookup, and it stays null if
     * the lookup returns null, so the lookup repeats on the next call.
     */
    static String appSource = null;

    /**
     * 构建客户端信息
     * @return
     */
    public static ClientInfo getClientInfo() {
        if (appSource == null) {
            appSource = CommonUtils.getMetaData(App.getInstance(), "UMENG_CHANNEL");
        }
        ClientInfo clientInfo = new ClientInfo();
        // The app name and version are fixed strings and are not read from the installed package.
        clientInfo.setAppName("dpc");
        clientInfo.setAppSource(appSource);
        clientInfo.setAppVersion("37");
        return clientInfo;
    }

    /**
     * Returns null when data is null or writing fails. The bytes are encoded as Base64 without
     * line breaks.
     */
    public static String fileToBase64(byte[] data) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            stream.write(data, 0, data.length);
            // The stream copy holds exactly the bytes of data, so the result is the same as
            // encoding data directly.
            return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * 获取网络图片
     *
     * @param imageUrl
     * @return
     */
    public static Bitmap getHttpBitmap(String imageUrl) {
        // Returns null when the URL or connection fails and when the decoder cannot parse the
        // body. Only the connect timeout, 60 seconds, is set; the read timeout keeps its default.
        Bitmap bitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60 * 1000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
