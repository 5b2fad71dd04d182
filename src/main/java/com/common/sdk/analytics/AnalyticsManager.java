/*
 * Records install attribution and usage counters for an Android app, storing each value through
 * ContentManager and caching it in static fields. init must run first, because every path reads
 * the stored Application; onAppLaunch then records first-launch time, first install version and
 * the launch count. An install-referrer intent passed to postChannelData is parsed locally into a
 * channel pair at once, then posted to the server in the background, and a differing server answer
 * replaces the local pair and notifies the listener. onUserActive and onServiceRestart post a
 * separate base report, using stored flags to keep one post in flight and one success per
 * day-of-year.
 */
package com.common.sdk.analytics;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.common.sdk.analytics.data.ContentManager;
import com.common.sdk.analytics.request.AppBasePostRequest;
import com.common.sdk.analytics.request.ChannelPostRequest;
import com.common.sdk.analytics.util.DeviceUtils;
import com.common.sdk.analytics.util.TimeUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
    /**
     * Receives the channel pair first from the local referrer parse and again whenever the server
     * returns a pair that differs from the current one.
     */
    public interface ChannelDataListener {
        void onChannelChanged(ChannelData data);
    }

    /**
     * Called by the two-argument init only when no SDK version is stored yet, which marks a first
     * run, so the host can supply earlier values through setData.
     */
    public interface InitDataListener {
        void needInitData();
    }

    private static Application mContext;

    private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";

    /**
     * In-memory copies of stored values; the getters treat null, empty or "empty" strings and zero
     * numbers as not loaded and read the store again.
     */
    private static String Ch, Sub_ch;
    private static long FirstLaunchTime, LaunchNumber;
    private static int FirstInstallVersion;
    private static RequestQueue queue;
    /**
     * Null until a base post starts in this process or onServiceRestart resets it, so null means
     * this process has not yet touched the stored in-flight flag.
     */
    private static Boolean IS_BASE_POSTING_DATA = null;

    /**
     * Stores the context and builds the request queue; the SDK version is written only when it
     * reads as zero, that is on the first run.
     */
    public static void init (Application context) {
        mContext = context;
        queue = Volley.newRequestQueue(mContext.getApplicationContext());
        if (getSdkVersion() == 0) {
            setSdkVersion(BuildConfig.VERSION_CODE);
        }
    }
    
    public static void init (Application context, InitDataListener listener) {
        mContext = context;
        queue = Volley.newRequestQueue(mContext.getApplicationContext());
        // Creates the ContentManager before the version check, unlike the one-argument form, which
        // creates it lazily on the first getManager call.
        ContentManager.getManager(mContext);
        if (getSdkVersion() == 0) {
            setSdkVersion(BuildConfig.VERSION_CODE);
            if (listener != null) {
                listener.needInitData();
            }
        }
    }

    /**
     * Recreates the queue lazily; this still needs mContext, so init must have run.
     */
    private static RequestQueue getQueue () {
        if (queue == null) {
            queue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return queue;
    }

    /**
     * First launch time and install version are written only while they read as zero, so they keep
     * the values of the very first call; the counter rises by one per call, e.g. stored 4 becomes
     * 5.
     */
    public static void onAppLaunch () {
        if (getFirstLaunchTime() == 0) {
            setFirstLaunchTime(System.currentTimeMillis());
        }
        if (getFirstInstallVersion() == 0) {
            setFirstInstallVersion(DeviceUtils.pkgVersion(mContext));
        }
        setLaunchNumber(getLaunchNumber() + 1);
    }

    // Sends the base data at most once per day
    public static void onUserActive () {
        // Compares the day-of-year of the last successful post with today; a different value,
        // including the default 0 before any success, starts a background post.
        int used_day = ContentManager.getManager(mContext).getInt("used_day_base", 0);
        if (used_day != TimeUtil.getTodayDayInYear()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendBaseData();
                }
            }).start();
        }
    }

    /**
     * Synchronized so two threads cannot both read the stored flag as false and both post; the
     * flag is set before the request goes out and cleared by either callback.
     */
    private static synchronized void sendBaseData () {
        boolean isBasePostingData = ContentManager.getManager(mContext).getBoolean("is_base_posting_data", false);
        if (isBasePostingData) {
            return;
        }
        ContentManager.getManager(mContext).put("is_base_posting_data", true);
        IS_BASE_POSTING_DATA = true;
        // Stays false until the server confirms, so onServiceRestart sees a pending retry if the
        // process dies before an answer.
        ContentManager.getManager(mContext).put("base_post_success", false);
        AppBasePostRequest stringRequest = new AppBasePostRequest(mContext, Request.Method.POST, BuildConfig.SERVER_URL_POST_CHANNEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Only the literal body "0" counts as success; any other body clears the
                    // in-flight flag but leaves the day unchanged, so the next onUserActive posts
                    // again.
                    if ("0".equals(response)) {
                        ContentManager.getManager(mContext).put("used_day_base", TimeUtil.getTodayDayInYear());
                        ContentManager.getManager(mContext).put("base_post_success", true);
                    }
                    ContentManager.getManager(mContext).put("is_base_posting_data", false);
                    IS_BASE_POSTING_DATA = false;
                } catch (Exception e) {
                    ContentManager.getManager(mContext).put("is_base_posting_data", false);
                    IS_BASE_POSTING_DATA = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ContentManager.getManager(mContext).put("is_base_posting_data", false);
                IS_BASE_POSTING_DATA = false;
            }
        });
        getQueue().add(stringRequest);
    }

    // Retries the base data post if the last one did not succeed
    public static void onServiceRestart ( ) {
        // Retries only when a base post was started before (the key exists) and never confirmed. A
        // null IS_BASE_POSTING_DATA means no post started in this process, so a stored true flag
        // is left over from an earlier process and is cleared; otherwise sendBaseData would keep
        // returning early.
        if (ContentManager.getManager(mContext).contains("base_post_success")
                && !ContentManager.getManager(mContext).getBoolean("base_post_success", false)) {
            if (IS_BASE_POSTING_DATA == null) {
                ContentManager.getManager(mContext).put("is_base_posting_data", false);
                IS_BASE_POSTING_DATA = false;
            }
            onUserActive();
        }
    }


    public static void postChannelData (Intent intent, final ChannelDataListener listener) {
        try {
            // Only the install-referrer action carrying a referrer extra is handled; any other
            // intent, and any decoding failure, is dropped silently by the catch.
            if (INSTALL_ACTION.equals(intent.getAction()) && intent.hasExtra("referrer")) {
                // The referrer arrives URL-encoded, e.g. "channel%3Dabc%26sub_ch%3Dx" decodes to
                // "channel=abc&sub_ch=x".
                final String referrer = URLDecoder.decode(intent.getStringExtra("referrer"), "UTF-8");
                ContentManager.getManager(mContext).put("key_referrer", referrer);
                // The local parse runs synchronously first, so the listener gets a channel even if
                // the network post fails.
                packageLocalData(referrer, listener);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsManager.sendChannelData(referrer, listener, 0);
                    }
                }).start();
            }
        } catch (Exception ignored) {
        }
    }

    private static void sendChannelData (final String referrer, final ChannelDataListener listener, final int errorIndex) {
        // The stored flag stops a second referrer from starting a parallel post; retries pass
        // errorIndex above 0 and bypass it, since the flag is still set by their own earlier
        // attempt.
        boolean isPostingChannel = ContentManager.getManager(mContext).getBoolean("key_is_posting_channel", false);
        if (errorIndex > 0 || !isPostingChannel) {
            ContentManager.getManager(mContext).put("key_is_posting_channel", true);
            ChannelPostRequest stringRequest = new ChannelPostRequest(mContext, referrer, Request.Method.POST, BuildConfig.SERVER_URL_POST_CHANNEL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int code = jsonObject.getInt("code");
                        if (code == 0) {
                            ChannelData channelData = packageData(jsonObject);
                            String ch = getCh();
                            String sub = getSubCh();
                            // Adopts the server pair when either value is non-null and differs
                            // from the current one; an equal answer changes nothing and fires no
                            // callback.
                            if (channelData.getChannel() != null && !channelData.getChannel().equals(ch) || (channelData.getSubCh() != null && !channelData.getSubCh().equals(sub))) {
                                setCh(channelData.getChannel());
                                setSubCh(channelData.getSubCh());
                                if (listener != null) {
                                    listener.onChannelChanged(channelData);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Any answer, whatever its code or body, ends the pending post.
                    ContentManager.getManager(mContext).put("key_is_posting_channel", false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors retry after 5 seconds while errorIndex is below 3, so
                    // attempts run with errorIndex 0, 1, 2 and 3, four in all; after the last one
                    // the flag is cleared so a later referrer can post.
                    if (errorIndex < 3) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendChannelData(referrer, listener, errorIndex + 1);
                            }
                        }, 5 * 1000);
                    } else {
                        ContentManager.getManager(mContext).put("key_is_posting_channel", false);
                    }
                }
            });
            getQueue().add(stringRequest);
        }
    }

    /**
     * Expects a body like {"code":0,"msg":{"ch":...,"sub_ch":...}}; a missing key throws
     * JSONException, which the caller catches, leaving the stored channel unchanged.
     */
    private static ChannelData packageData (JSONObject jsonObject) throws JSONException {
        JSONObject msg = jsonObject.getJSONObject("msg");
        String ch = msg.getString("ch");
        String sub_ch = msg.getString("sub_ch");
        ChannelData data = new ChannelData();
        data.setChannel(ch);
        data.setSubCh(sub_ch);
        return data;
    }

    /**
     * Maps referrer parameters to a channel pair by priority: an explicit channel key wins, then
     * any ad-campaign key, then a utm_source plus utm_medium pair; with none of these the pair is
     * ("other_ads", ""). Example: "campaignid=42&network=g" gives ("lion_adw", "42"), while
     * "network=g" alone gives ("lion_adw", "unknown").
     */
    private static void packageLocalData (String referrer, ChannelDataListener listener) {
        Map<String, String> urlParams = convertToMap(referrer);
        String channel = "other_ads";
        String sub_ch = "";
        if (urlParams.containsKey("channel")) {
            channel = urlParams.get("channel");
            if (urlParams.containsKey("sub_ch")) {
                sub_ch = urlParams.get("sub_ch");
            }
        } else if (urlParams.containsKey("campaignid") || urlParams.containsKey("loc_physical_ms")
                || urlParams.containsKey("network") || urlParams.containsKey("conv") || urlParams.containsKey("pcampaignid")) {
            channel = "lion_adw";
            if (urlParams.containsKey("campaignid")) {
                sub_ch = urlParams.get("campaignid");
            } else if (urlParams.containsKey("pcampaignid")) {
                sub_ch = urlParams.get("pcampaignid");
            } else {
                sub_ch = "unknown";
            }
        } else if (urlParams.containsKey("utm_source") && urlParams.containsKey("utm_medium")) {
            // Organic store installs get an empty sub-channel; every other utm pair gets the other
            // fixed label and keeps utm_medium as its sub-channel.
            if (urlParams.get("utm_source").equalsIgnoreCase("google-play") && urlParams.get("utm_medium").equalsIgnoreCase("organic")) {
                channel = "gp_new";
                sub_ch = "";
            } else {
                channel = "facebook";
                sub_ch = urlParams.get("utm_medium");
            }
        }
        setCh(channel);
        setSubCh(sub_ch);
        ChannelData data = new ChannelData();
        data.setChannel(channel);
        data.setSubCh(sub_ch);
        if (listener != null) {
            listener.onChannelChanged(data);
        }
    }

    /**
     * Keeps only pieces that split into exactly two parts, so "a=1&b&c=2=3&d=" yields just {a=1};
     * a later duplicate key replaces an earlier one, and values are not decoded again.
     */
    private static Map<String, String> convertToMap (String referrer) {
        Map<String, String> urlParams = new HashMap<>();
        String[] referrers = referrer.split("&");
        for (String referrerValue : referrers) {
            String[] keyValue = referrerValue.split("=");
            if (keyValue.length == 2) {
                urlParams.put(keyValue[0], keyValue[1]);
            }
        }
        return urlParams;
    }

    /**
     * Lets the host fill in all stored values at once, e.g. from InitDataListener; empty channel
     * strings are stored as "empty", which getCh and getSubCh treat as unset.
     */
    public static void setData (String ch, String sub_ch, long firstLaunchTime, int firstInstallVersion, long launchNumber) {
        ContentManager.getManager(mContext);
        setCh(TextUtils.isEmpty(ch) ? "empty" : ch);
        setSubCh(TextUtils.isEmpty(sub_ch) ? "empty" : sub_ch);
        setFirstLaunchTime(firstLaunchTime);
        setFirstInstallVersion(firstInstallVersion);
        setLaunchNumber(launchNumber);
    }

    /**
     * Each setter writes the store and the static cache together, so the getters skip the store on
     * later reads.
     */
    private static void setCh (String ch) {
        ContentManager.getManager(mContext).put("key_channel", ch);
        Ch = ch;
    }

    private static void setSubCh (String sub_ch) {
        ContentManager.getManager(mContext).put("key_sub_channel", sub_ch);
        Sub_ch = sub_ch;
    }

    private static void setFirstLaunchTime (long firstLaunchTime) {
        ContentManager.getManager(mContext).put("key_firstLaunch_time", firstLaunchTime);
        FirstLaunchTime = firstLaunchTime;
    }

    private static void setFirstInstallVersion (int firstInstallVersion) {
        ContentManager.getManager(mContext).put("key_first_install_version", firstInstallVersion);
        FirstInstallVersion = firstInstallVersion;
    }

    private static void setLaunchNumber (long launchNumber) {
        ContentManager.getManager(mContext).put("key_launch_number", launchNumber);
        LaunchNumber = launchNumber;
    }

    private static void setSdkVersion (int sdkVersion) {
        ContentManager.getManager(mContext).put("key_sdk_version", sdkVersion);
    }

    private static int getSdkVersion () {
        return ContentManager.getManager(mContext).getInt("key_sdk_version", 0);
    }

    /**
     * An unset or "empty" channel falls back to DeviceUtils.getChannel rather than to the stored
     * key_channel, and that result is cached only in memory.
     */
    public static String getCh () {
        if (TextUtils.isEmpty(Ch) || "empty".equals(Ch)) {
            Ch = DeviceUtils.getChannel(mContext);
        }
        return Ch;
    }

    public static String getSubCh () {
        if (TextUtils.isEmpty(Sub_ch) || "empty".equals(Sub_ch)) {
            // Unlike getCh, reloads from the store and defaults to "empty", so this getter can
            // itself return "empty".
            Sub_ch = ContentManager.getManager(mContext).getString("key_sub_channel", "empty");
        }
        return Sub_ch;
    }

    public static long getFirstLaunchTime () {
        // Zero means not loaded, so when the stored value is also zero every call reads the store
        // again; the two getters below follow the same rule.
        if (FirstLaunchTime == 0) {
            FirstLaunchTime = ContentManager.getManager(mContext).getLong("key_firstLaunch_time", 0);
        }
        return FirstLaunchTime;
    }

    public static int getFirstInstallVersion () {
        if (FirstInstallVersion == 0) {
            FirstInstallVersion = ContentManager.getManager(mContext).getInt("key_first_install_version", 0);
        }
        return FirstInstallVersion;
    }

    public static long getLaunchNumber () {
        if (LaunchNumber == 0) {
            LaunchNumber = ContentManager.getManager(mContext).getLong("key_launch_number", 0);
        }
        return LaunchNumber;
    }
}
