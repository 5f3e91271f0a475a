/*
 * Robolectric tests that drive AdManager through AppActivity, with StubSdk as the SDK. Results are
 * checked through log lines tagged "mitefen" and through the order of callback calls recorded in
 * events. Each test first clears AdManager's static state. It then either leaves the SDK
 * uncreated, creates the activity without granting the permission (so the SDK is not ready), or
 * calls start(), which grants it and so makes the SDK ready. Several expectations depend on the
 * values in the config shipped with the app.
 */
package com.mitefen.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.json.lib.JsonObject;
import com.mitefen.ad.stub.StubSdk;

import org.cocos2d.XHSG.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Records every callback in call order. The assertions compare its toString, so both the order
     * and the count of calls matter.
     */
    private final List<String> events = new ArrayList<>();
    private final AdManager.CloseCallback closed = () -> events.add("closed");

    /** AdManager keeps its SDK, config and activity in static fields: each test starts without them. */
    @Before
    public void reset() throws Exception {
        // These names must match AdManager's private static fields. If one is renamed,
        // getDeclaredField throws and every test fails in setup.
        for(String name: new String[] {"sdk", "config", "activity"}) {
            Field f = AdManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Matches the whole message exactly, and only under the "mitefen" tag that StubSdk and
     * AdManager log with.
     */
    private static boolean logged(String msg) {
        for(ShadowLog.LogItem item: ShadowLog.getLogsForTag("mitefen")) {
            if(item.msg.equals(msg)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the app and answers its permission request with a grant, as Android would. */
    private static AppActivity start() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Code 1024 is the one AppActivity's permission request uses (asserted below), and 0 is
        // PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1024, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {0});
        return activity;
    }

    @Test
    public void startCreatesSdkAndInitsItOncePermissionIsGranted() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertTrue(AdManager.getInstance() instanceof StubSdk);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1024, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        // A fresh Robolectric app has not been granted the permission, so the SDK waits for the
        // answer before it initializes.
        assertFalse(AdManager.isReady());

        activity.onRequestPermissionsResult(1024, request.requestedPermissions, new int[] {0});
        assertTrue(AdManager.isReady());
        assertTrue(logged("stub sdk inited: stub-app"));
    }

    @Test
    public void grantedPermissionInitsAtOnce() {
        // With the permission already held, no request is made and the SDK is inited during
        // onCreate.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(AdManager.isReady());
    }

    @Test
    public void denialShowsToastOpensSettingsAndFinishes() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1024, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {-1});
        assertFalse(AdManager.isReady());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("应用缺少必要的权限"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package, through a "package:" URI.
        assertEquals("package:org.cocos2d.XHSG", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadConfigParsesTheShippedConfig() {
        AdManager.AppConfig config = AdManager.loadConfig(start());
        // These values come from the shipped config. Index 3 depends on the order of that entry's
        // ads, so reordering the file breaks this.
        assertEquals(30, config.adIdleTimeToRefresh);
        AdManager.SdkConfig sdk = config.getSdkConfig("stub");
        assertEquals("test", sdk.params.get("channel"));
        assertEquals("video", sdk.ads[3].type);
        assertEquals(30, sdk.ads[3].duration);
        assertEquals("gold100", sdk.payPoints[0].id);
        assertEquals(6.0f, sdk.payPoints[0].price, 0);
        // A null name and an unknown name both give null rather than throwing.
        assertNull(config.getSdkConfig(null));
        assertNull(config.getSdkConfig("unknown"));
    }

    @Test
    public void lifecycleReachesSdkAndResumeRecordsActivity() {
        ActivityController<AppActivity> first = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity second = Robolectric.buildActivity(AppActivity.class).setup().get();
        // AdManager keeps the most recently resumed activity. The second activity was set up last,
        // so it is current until the first one is paused and resumed again.
        assertSame(second, AdManager.getActivity());
        first.pause().resume();
        assertSame(first.get(), AdManager.getActivity());
        assertTrue(logged("onPause: AppActivity"));
        assertTrue(logged("onResume: AppActivity"));

        Intent request = new Intent("pick");
        second.startActivityForResult(request, 7);
        shadowOf(second).receiveResult(request, Activity.RESULT_OK, null);
        // -1 is Activity.RESULT_OK, which the stub logs as the raw number.
        assertTrue(logged("onActivityResult: 7 -1"));
    }

    @Test
    public void readyAdsAreShownBySdk() {
        start();
        // Every check passes because the stub's config entry lists splash, banner, interstitial
        // and video ads as well as pay points.
        assertTrue(AdManager.isSplashReady() && AdManager.isBannerReady() && AdManager.isInterstitialReady());
        assertTrue(AdManager.isRewardReady() && AdManager.isPayEnabled());
        AdManager.showVideo("v1", 30, 5, closed);
        assertTrue(logged("showVideo: v1 30s reward 5"));
        AdManager.showInterstitial(() -> events.add("done"));
        assertTrue(logged("showInterstitial in AppActivity"));
        AdManager.loadBanner("b1");
        AdManager.hideBanner("b1");
        assertTrue(logged("loadBanner: b1") && logged("hideBanner: b1"));
        AdManager.showSplash("s1", closed);
        AdManager.hideSplash("s1");
        assertTrue(logged("showSplash: s1") && logged("hideSplash: s1"));
        AdManager.showBannerPopup("b1", closed);
        assertTrue(logged("showBannerPopup: b1"));
        AdManager.showExit(closed);
        assertTrue(logged("showExit"));
        // Trace: the video closes, the interstitial finishes, then the splash, the banner popup
        // and the exit each close, in that order.
        assertEquals("[closed, done, closed, closed, closed]", events.toString());
    }

    @Test
    public void bannerSplashAndReportHangOnTheirOwnReadiness() {
        // The config object returned here is the same one the SDK reads. Replacing its ads changes
        // the SDK's readiness without reinitializing it.
        AdManager.SdkConfig stub = AdManager.loadConfig(start()).getSdkConfig("stub");
        AdManager.AdConfig splash = stub.ads[0];
        // Only ads[1] is left. Banner calls and reportPurchase, which needs pay points, must still
        // reach the SDK.
        stub.ads = new AdManager.AdConfig[] {stub.ads[1]};
        AdManager.loadBanner("b1");
        AdManager.hideBanner("b1");
        AdManager.reportPurchase("gold100", "100 gold", 1, 6.0f);
        assertTrue(logged("loadBanner: b1") && logged("hideBanner: b1"));
        assertTrue(logged("reportPurchase: gold100 100 gold x1 at 6.0"));
        stub.ads = new AdManager.AdConfig[] {splash};
        stub.payPoints = null;
        // Now only the splash is listed and there are no pay points, yet the splash calls still
        // get through.
        AdManager.showSplash("s1", closed);
        AdManager.hideSplash("s1");
        assertTrue(logged("showSplash: s1") && logged("hideSplash: s1"));
    }

    @Test
    public void purchaseIsAnsweredUnpaidAndReported() {
        start();
        AdManager.payItem("gold100", closed);
        assertTrue(logged("payItem: gold100 not paid"));
        AdManager.pay("gold100", new JsonObject(), events::add);
        // pay answers through its callback with an empty string, shown as the blank second
        // element.
        assertEquals("[closed, ]", events.toString());
        AdManager.reportPurchase("gold100", "100 gold", 2, 6.0f);
        assertTrue(logged("reportPurchase: gold100 100 gold x2 at 6.0"));
    }

    @Test
    public void adsThatAreNotReadyCloseAtOnce() {
        // No permission answer is given, so the SDK exists but is not ready. Each call closes at
        // once and nothing reaches the stub's log.
        Robolectric.buildActivity(AppActivity.class).setup();
        AdManager.showVideo("v1", 30, 5, closed);
        AdManager.showSplash("s1", closed);
        AdManager.showBannerPopup("b1", closed);
        AdManager.payItem("gold100", closed);
        assertEquals("[closed, closed, closed, closed]", events.toString());
        assertFalse(logged("showVideo: v1 30s reward 5") || logged("showSplash: s1"));
        assertFalse(logged("showBannerPopup: b1") || logged("payItem: gold100 not paid"));
    }

    @Test
    public void withoutSdkCallsFinishAtOnce() {
        assertFalse(AdManager.isReady() || AdManager.isPayEnabled() || AdManager.isRewardReady());
        // A null callback is accepted without throwing.
        AdManager.showExit(null);
        AdManager.showExit(closed);
        AdManager.showVideo("v1", 30, 5, closed);
        AdManager.showInterstitial(() -> events.add("done"));
        AdManager.pay("gold100", new JsonObject(), events::add);
        // Trace: the second exit, the video, the interstitial and the pay each finish at once in
        // call order. pay answers with an empty string.
        assertEquals("[closed, closed, done, ]", events.toString());
        AdManager.AdListener listener = new AdManager.AdListener() {};
        AdManager.setListener(listener);
        // With no SDK, the listener is dropped and the static field stays null.
        assertNull(AdManager.AdSdk.listener);

        AdManager.createSdk(StubSdk.class.getName());
        AdManager.setListener(listener);
        assertSame(listener, AdManager.AdSdk.listener);
        AdManager.showInterstitial(() -> events.add("no activity"));
        // No activity has been created, so the current activity is null. The interstitial is not
        // shown, and its callback still runs as the fifth event.
        assertTrue(logged("active activity is null"));
        assertEquals("no activity", events.get(4));
    }

    @Test
    public void createSdkOfUnknownOrWrongClassGivesNull() {
        // A class that does not exist and a class that is not an AdSdk both give null, but each is
        // logged with its own message.
        assertNull(AdManager.createSdk("com.example.Missing"));
        assertTrue(logged("ad sdk不存在：com.example.Missing"));
        assertNull(AdManager.createSdk("java.lang.String"));
        assertTrue(logged("ad sdk加载失败：java.lang.String"));
    }
}
