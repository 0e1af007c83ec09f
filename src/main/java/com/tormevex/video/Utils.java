/*
 * Static helpers: list2String and string2List convert URL lists to and from one "@@"-delimited
 * string for stored records. showToast shows a short toast. getImage downloads a URL's body with
 * GET, reading it through readStream.
 */
package com.tormevex.video;

import android.content.Context;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class Utils {

    private static ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);

    public static String list2String(List<String> urls) {
        StringBuffer sb = new StringBuffer();
        try {
            for (String url : urls) {
                // Every entry gets a trailing "@@", so ["a","b"] becomes "a@@b@@" and an empty
                // list gives ""; a null list throws, is caught, and also gives "".
                sb.append(url).append("@@");
            }
        } catch (Exception ex) {

        }
        return sb.toString();
    }

    public static ArrayList<String> string2List(String str) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // Split on the "@@" pair, so a single "@" stays inside its URL.
            for (String url : str.split("@@")) {
                list.add(url);
            }
        } catch (Exception ex) {

        }
        return list;
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static byte[] getImage(String path) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(6 * 1000);
            // Any status other than 200, or any exception, makes the method return null.
            if (conn.getResponseCode() == 200) {
                InputStream inputStream = conn.getInputStream();
                byte[] data = readStream(inputStream);
                inputStream.close();
                return data;
            }

        } catch (Exception e) {

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return null;

    }

    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        // Copies in 1024-byte chunks until read returns -1, then closes both streams, including
        // the caller's input stream.
        while ((len = in.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        in.close();
        return outStream.toByteArray();
    }

}
