/*
 * Abstract base for response parsers plugged into the network layer through ParseInfo. Its static
 * helpers read one key from a JSONObject and fall back to a default when the key is absent or its
 * value cannot be converted: "" for strings, -1 for long and int, false for boolean.
 */
package com.tormevex.video;

import com.tormevex.video.net.ParseInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser<T> implements ParseInfo
{

    public static final String TAG = "JsonParser";

    /**
     * 获取json中的string字符
     */
    public static String getStringValue(JSONObject jsonObject, String key)
    {
        String value = "";
        try
        {
            if (jsonObject.has(key))
                value = jsonObject.getString(key).trim();
        } catch (JSONException e)
        {
        }
        return value;
    }

    public static long getLongValue(JSONObject jsonObject, String key)
    {
        // A stored -1 cannot be told apart from a missing key.
        long value = -1;
        try
        {
            if (jsonObject.has(key))
                value = jsonObject.getLong(key);
        } catch (JSONException e)
        {
        }
        return value;
    }

    /**
     * 获取json中的int变量
     */
    public static int getIntegerValue(JSONObject jsonObject, String key)
    {
        int value = -1;
        try
        {
            if (jsonObject.has(key))
                value = jsonObject.getInt(key);
        } catch (JSONException e)
        {
        }
        return value;
    }

    /**
     * 获取json中的boolean变量
     */
    public static boolean getBooleanValue(JSONObject jsonObject, String key)
    {
        boolean value = false;
        try
        {
            if (jsonObject.has(key))
                value = jsonObject.getBoolean(key);
        } catch (JSONException e)
        {
        }
        return value;
    }
}
