/*
 * Calls the SDK's entry points in the order an app would: init with a first-init listener, a
 * launch, an install-referrer broadcast and a user-active signal. It then prints what the manager
 * holds once the server's answers have been handled. It asserts nothing, so its output is read by
 * eye.
 */
package com.common.sdk.analytics;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app's start of the SDK, on Robolectric, against the stand-in that the README starts first:
// mvn -B test -Dtest=Example -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -Dreferrer=...
// The default test run leaves it out.
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run () throws Exception {
        AnalyticsManager.init(RuntimeEnvironment.getApplication(), new AnalyticsManager.InitDataListener() {
            @Override
            public void needInitData() {
                System.out.println("needInitData: first init");
            }
        });
        AnalyticsManager.onAppLaunch();
        // The referrer comes from the referrer system property, or is an empty string when none is
        // given.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", System.getProperty("referrer", ""));
        AnalyticsManager.postChannelData(intent, new AnalyticsManager.ChannelDataListener() {
            @Override
            public void onChannelChanged(ChannelData data) {
                System.out.println("onChannelChanged: ch=" + data.getChannel() + " sub_ch=" + data.getSubCh());
            }
        });
        AnalyticsManager.onUserActive();
        // Volley hands the server's answers to the main looper: run it for three seconds.
        for (int i = 0; i < 150; i++) {
            // idle runs what is already posted to the main looper on this thread, and the sleep
            // gives Volley's network threads time to answer; 150 rounds of 20 ms make the three
            // seconds.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("getCh: " + AnalyticsManager.getCh());
        System.out.println("getSubCh: " + AnalyticsManager.getSubCh());
        System.out.println("getLaunchNumber: " + AnalyticsManager.getLaunchNumber());
        System.out.println("getFirstLaunchTime: " + AnalyticsManager.getFirstLaunchTime());
        System.out.println("getFirstInstallVersion: " + AnalyticsManager.getFirstInstallVersion());
    }
}
