/*
 * Parser for tracking responses that logs the raw response and returns its string form.
 */
package com.tormevex.video;

import com.tormevex.video.utils.SDKLog;

public class TrackParser extends JsonParser<String> {
    public TrackParser() {
    }


    @Override
    public Object parseInBackgroud(Object jsonStr) {
        SDKLog.e("TrackParser", jsonStr.toString());
        return jsonStr.toString();
    }
}
