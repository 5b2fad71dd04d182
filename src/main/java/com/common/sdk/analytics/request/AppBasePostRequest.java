/*
 * Builds a Volley string request whose form body holds the client and package ids, the SDK and app
 * versions, and the channel and launch figures read from AnalyticsManager. Volley calls getParams
 * when it writes the body, so these values are read when the request is sent, not when it is
 * built. Subclasses add fields to the map it returns.
 */
package com.common.sdk.analytics.request;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.common.sdk.analytics.AnalyticsManager;
import com.common.sdk.analytics.BuildConfig;
import com.common.sdk.analytics.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the app's base data as form fields; the server answers "0" when it took them.
 */
public class AppBasePostRequest extends StringRequest {
    private final Context mContext;

    public AppBasePostRequest (Context context, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mContext = context;
    }

    @Override
    protected Map<String, String> getParams () {
        Map<String, String> params = new HashMap<>();
        params.put("client_id", String.valueOf(BuildConfig.CLIENT_ID));
        params.put("pkgname", BuildConfig.PKGNAME);
        params.put("sdk_version", String.valueOf(BuildConfig.VERSION_CODE));
        params.put("app_version", String.valueOf(DeviceUtils.pkgVersion(mContext)));
        params.put("ch", AnalyticsManager.getCh());
        params.put("sub_ch", AnalyticsManager.getSubCh());
        params.put("first_launch_time", String.valueOf(AnalyticsManager.getFirstLaunchTime()));
        params.put("first_install_version", String.valueOf(AnalyticsManager.getFirstInstallVersion()));
        params.put("launch_number", String.valueOf(AnalyticsManager.getLaunchNumber()));
        return params;
    }
}
