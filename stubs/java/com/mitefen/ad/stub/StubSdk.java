package com.mitefen.ad.stub;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mitefen.ad.AdManager;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for a real ad/pay SDK (ad and billing services are not rebuilt here). It works from its
 * own entry in xhappcfg.json: ready once inited, ready for each ad type the entry lists, pay-enabled
 * when the entry lists pay points. Every call that reaches it, lifecycle included, is logged and its
 * callback called at once; billing answers unpaid.
 */
public class StubSdk extends AdManager.AdSdk {
    private AdManager.SdkConfig config;

    private boolean hasAd(String type) {
        if(config == null || config.ads == null) {
            return false;
        }
        for(AdManager.AdConfig ad: config.ads) {
            if(type.equals(ad.type)) {
                return true;
            }
        }
        return false;
    }

    private static void close(String what, AdManager.CloseCallback callback) {
        Log.d("mitefen", what);
        if(callback != null) {
            callback.onClose();
        }
    }

    public boolean isPayEnabled() { return config != null && config.payPoints != null && config.payPoints.length > 0; }
    public boolean isSplashReady() { return hasAd("splash"); }
    public boolean isBannerReady() { return hasAd("banner"); }
    public boolean isInterstitialReady() { return hasAd("interstitial"); }
    public boolean isVideoReady() { return hasAd("video"); }
    public boolean isReady() { return config != null; }

    public void reportPurchase(String item, String name, int count, float price) {
        Log.d("mitefen", "reportPurchase: " + item + " " + name + " x" + count + " at " + price);
    }

    public void showExit(AdManager.CloseCallback callback) {
        close("showExit", callback);
    }

    public void showInterstitial(Activity activity, AdManager.DoneCallback callback) {
        Log.d("mitefen", "showInterstitial in " + activity.getLocalClassName());
        callback.onDone();
    }

    public void hideBanner(String name) { Log.d("mitefen", "hideBanner: " + name); }
    public void loadBanner(String name) { Log.d("mitefen", "loadBanner: " + name); }
    public void hideSplash(String name) { Log.d("mitefen", "hideSplash: " + name); }

    public void showSplash(String name, AdManager.CloseCallback callback) {
        close("showSplash: " + name, callback);
    }

    public void showBannerPopup(String name, AdManager.CloseCallback callback) {
        close("showBannerPopup: " + name, callback);
    }

    public void payItem(String item, AdManager.CloseCallback callback) {
        close("payItem: " + item + " not paid", callback);
    }

    public void showVideo(String name, int duration, int reward, AdManager.CloseCallback callback) {
        close("showVideo: " + name + " " + duration + "s reward " + reward, callback);
    }

    public String getSdkName() { return "stub"; }

    public void init(Activity activity) {
        config = AdManager.loadConfig(activity).getSdkConfig(getSdkName());
        Log.d("mitefen", "stub sdk inited: " + (config == null ? "no entry" : config.appid));
    }

    public void onResume(Activity activity) { Log.d("mitefen", "onResume: " + activity.getLocalClassName()); }
    public void onPause(Activity activity) { Log.d("mitefen", "onPause: " + activity.getLocalClassName()); }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("mitefen", "onActivityResult: " + requestCode + " " + resultCode);
    }

    public List<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
    }
}
