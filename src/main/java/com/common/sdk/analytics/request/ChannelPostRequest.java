/*
 * Extends the base-data post with one more form field, referrer, holding the string given at
 * construction; the method, URL and both listeners pass straight to the base request.
 */
package com.common.sdk.analytics.request;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * Posts the base data with the install referrer; the server answers
 * {"code":0,"msg":{"ch":"…","sub_ch":"…"}} with the channel it attributes.
 */
public class ChannelPostRequest extends AppBasePostRequest {
    private final String mReferrer;

    public ChannelPostRequest (Context context, String referrer, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(context, method, url, listener, errorListener);
        mReferrer = referrer;
    }

    @Override
    protected Map<String, String> getParams () {
        // This works only because the base class hands back a fresh, mutable HashMap.
        Map<String, String> params = super.getParams();
        params.put("referrer", mReferrer);
        return params;
    }
}
