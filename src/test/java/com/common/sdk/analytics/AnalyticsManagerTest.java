/*
 * Checks AnalyticsManager's local bookkeeping under Robolectric: the first-init callback, launch
 * counting, and how setData values and their empty fallbacks read back. No server is involved; the
 * tests drive the manager through its static calls and change the package data it reads.
 */
package com.common.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Jobs 1, 2, 6 and 7. Each test has a fresh app and storage, but AnalyticsManager's static fields
// outlive a test, so each test sets them through setData before it reads them.
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    private Application app;
    private PackageInfo packageInfo;
    /**
     * JUnit makes a new test object for every test, so this count starts at 0 in each one.
     */
    private int initDataCalls;

    @Before
    public void setUp () {
        app = RuntimeEnvironment.getApplication();
        // Gives the package data that PackageManager hands back, so a test can change versionCode
        // or meta-data before the manager reads them.
        packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    }

    private void initCounting () {
        AnalyticsManager.init(app, new AnalyticsManager.InitDataListener() {
            @Override
            public void needInitData() {
                initDataCalls++;
            }
        });
    }

    @Test
    public void needInitDataFiresOnTheFirstInitOnly () {
        initCounting();
        initCounting();
        assertEquals(1, initDataCalls);
    }

    @Test
    public void plainInitCountsAsTheFirstInit () {
        AnalyticsManager.init(app);
        // A plain init with no listener still counts as the first init, so the listener given
        // later is never called.
        initCounting();
        assertEquals(0, initDataCalls);
    }

    @Test
    public void laterLaunchesKeepTheFirstTimeAndVersionAndCount () {
        AnalyticsManager.init(app);
        // Zeros the counters left by earlier tests, so the two launches below must count as 1 and
        // 2.
        AnalyticsManager.setData("ch", "sub", 0, 0, 0);
        packageInfo.versionCode = 7;
        AnalyticsManager.onAppLaunch();
        long firstLaunchTime = AnalyticsManager.getFirstLaunchTime();
        // The version changes between the two launches; the asserts show that only the first
        // launch's version and time are kept.
        packageInfo.versionCode = 8;
        AnalyticsManager.onAppLaunch();

        assertEquals(2, AnalyticsManager.getLaunchNumber());
        assertEquals(7, AnalyticsManager.getFirstInstallVersion());
        assertEquals(firstLaunchTime, AnalyticsManager.getFirstLaunchTime());
        assertTrue(firstLaunchTime > 0);
    }

    @Test
    public void setDataIsReadBack () {
        AnalyticsManager.init(app);
        AnalyticsManager.setData("gp", "spring", 1234L, 5, 9L);

        assertEquals("gp", AnalyticsManager.getCh());
        assertEquals("spring", AnalyticsManager.getSubCh());
        assertEquals(1234L, AnalyticsManager.getFirstLaunchTime());
        assertEquals(5, AnalyticsManager.getFirstInstallVersion());
        assertEquals(9L, AnalyticsManager.getLaunchNumber());
    }

    @Test
    public void emptyChannelFallsBackToTheManifestChannel () {
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("channel", "store");
        AnalyticsManager.init(app);
        // An empty channel takes the manifest's channel meta-data set above, and a null
        // sub-channel reads back as "empty".
        AnalyticsManager.setData("", null, 0, 0, 0);

        assertEquals("store", AnalyticsManager.getCh());
        assertEquals("empty", AnalyticsManager.getSubCh());
    }
}
