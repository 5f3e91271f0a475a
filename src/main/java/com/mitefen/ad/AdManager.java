/*
 * Routes an app's ad, payment and lifecycle calls to a single AdSdk implementation held in a
 * static field, which is set whenever an AdSdk subclass is constructed, including through
 * createSdk by reflection. initInActivity loads the JSON config from assets once and records the
 * first activity. It then calls the SDK's init, after a runtime permission check on Android M and
 * later; onRequestPermissionsResult finishes that path or sends the user to the app's settings.
 * Each forwarding method first checks that an SDK exists, and show, hide, load and pay calls also
 * check the matching readiness flag. When a check fails, any callback is invoked at once, so
 * callers are never left waiting on an SDK that is absent or not ready.
 */
package com.mitefen.ad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.json.lib.Json;
import com.json.lib.JsonObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdManager {

    public interface CloseCallback {
        void onClose();
    }
    public interface ResultCallback {
        void onResult(String json);
    }
    public interface DoneCallback {
        void onDone();
    }
    public interface AdListener {}
    /**
     * Base class each concrete ad SDK extends; the facade keeps only one instance, so constructing
     * a second subclass replaces the first as the target of every static call.
     */
    public static abstract class AdSdk {
        /**
         * Static, so one listener is shared by every AdSdk instance and survives replacing the
         * SDK.
         */
        protected static AdListener listener;

        public AdSdk() {
            // Self-registration: any construction, reflective or direct, makes this object the
            // instance returned by getInstance.
            sdk = this;
        }

        public abstract boolean isPayEnabled();
        public abstract boolean isSplashReady();
        public abstract boolean isBannerReady();
        public abstract boolean isInterstitialReady();
        public abstract boolean isVideoReady();
        public abstract boolean isReady();
        public abstract void reportPurchase(String item, String name, int count, float price);
        public abstract void showExit(CloseCallback callback);
        public abstract void showInterstitial(Activity activity, DoneCallback callback);
        public abstract void hideBanner(String name);
        public abstract void loadBanner(String name);
        public abstract void showSplash(String name,CloseCallback callback);
        public abstract void showBannerPopup(String name,CloseCallback callback);
        public abstract void payItem(String item, CloseCallback callback);
        public abstract void showVideo(String name,int duration, int reward,CloseCallback callback);
        public abstract void hideSplash(String name);
        public abstract String getSdkName();

        public abstract void init(Activity activity);
        public abstract List<String> getPermissions();

        public void onResume(Activity activity) {
        }
        public void onPause(Activity activity) {
        }
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        /**
         * Default for SDKs without payment: it answers synchronously with an empty result string,
         * matching the facade's no-SDK reply in pay.
         */
        public void pay(String product_id, JsonObject params, ResultCallback callback) {
            callback.onResult("");
        }

        public void setListener(AdListener listener) {
            AdSdk.listener = listener;
        }
    }
    public static class AppConfig {
        public SdkConfig[] sdks;
        /**
         * Linear scan that returns the first entry whose name matches, or null for a null name or
         * no match.
         */
        public SdkConfig getSdkConfig(String name) {
            if(name == null) {
                return null;
            }
            for(SdkConfig sdk:sdks) {
                if(name.equals(sdk.name)) {
                    return sdk;
                }
            }
            return null;
        }
        public int adIdleTimeToRefresh;
        public int adValidIdleTimeRange;
    }
    public static class SdkConfig {
        public String name;
        public String appid;
        public Map<String, String> params;
        public AdConfig[] ads;
        public PayPoint[] payPoints;
        public int adIdleTimeToRefresh;
        public int adValidIdleTimeRange;
    }
    public static class PayPoint {
        public String id;
        public String name;
        public String desc;
        public float price;
    }
    public static class AdConfig {
        public String type;
        public String id;
        public String name;
        public String alias;
        public int duration;
    }

    /**
     * Null until an AdSdk subclass is constructed; every forwarding method checks it before use.
     */
    private static AdSdk sdk;
    public static AdSdk getInstance() { return sdk; }
    private static AppConfig config;
    /**
     * initInActivity sets this only when it is still null, but onResume overwrites it each time,
     * so afterwards it holds the most recently resumed activity.
     */
    private static Activity activity;
    private static HashMap<String, SdkConfig> sdkConfigs = new HashMap<>();

    public static Activity getActivity() { return activity; }

    public static void initInActivity(Activity ac) {
        // The config is loaded even when no SDK exists, so it is available before any SDK is
        // created.
        loadConfig(ac);
        if(sdk == null) {
            Log.d("mitefen", "initInActivity:App instance is null");
        } else {
            if(activity == null) {
                activity = ac;
            }
            // Runtime permissions exist only from API 23, so older devices skip the check and
            // initialise directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(ac);
            } else {
                sdk.init(ac);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissions(Activity ac) {
        // Collects only the SDK permissions not yet granted; if none are missing, init runs
        // without showing a prompt.
        List<String> lackedList = new ArrayList<>();
        for(String s: sdk.getPermissions()) {
            if(ac.checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                lackedList.add(s);
                Log.d("mitefen", "缺少权限：" + s);
            }
        }
        if(lackedList.size() == 0) {
            sdk.init(ac);
        } else {
            String [] permissions = new String[lackedList.size()];
            lackedList.toArray(permissions);
            // Request code 1024 must match the check in onRequestPermissionsResult, or the result
            // is treated as a refusal.
            ac.requestPermissions(permissions, 1024);
        }
    }

    /**
     * An empty array counts as all granted.
     */
    private static boolean allGranted(int[] grantResults) {
        // A single denied entry is enough to fail, e.g. results {granted, denied} return false.
        for(int r:grantResults) {
            if(r == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    public static void onRequestPermissionsResult(Activity ac, int requestCode, String[] permissions, int[] grantResults) {
        // init runs only when the code is 1024 and nothing was denied; any other request code also
        // falls to the settings branch.
        if (requestCode == 1024 && allGranted(grantResults)) {
            sdk.init(ac);
        } else {
            Toast.makeText(ac, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            // Opens this app's system details page through a "package:" URI so the user can grant
            // permissions, then finishes the current activity.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + ac.getPackageName()));
            ac.startActivity(intent);
            ac.finish();
        }
    }

    public static void onResume(Activity ac) {
        // Set before the null check so the current activity is tracked even while no SDK exists.
        activity = ac;
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
        } else {
            sdk.onResume(ac);
        }
    }

    public static void onPause(Activity ac) {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
        } else {
            sdk.onPause(ac);
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
        } else {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isSplashReady() {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isSplashReady();
    }

    public static boolean isBannerReady() {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isBannerReady();
    }

    public static boolean isInterstitialReady() {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isInterstitialReady();
    }

    public static boolean isReady() {
        if (sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isReady();
    }

    public static boolean isPayEnabled() {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isPayEnabled();
    }

    /**
     * Reward readiness is reported through the SDK's video readiness flag.
     */
    public static boolean isRewardReady() {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            return false;
        }
        return sdk.isVideoReady();
    }

    public static void showExit(CloseCallback cb) {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            // Without an SDK the exit flow completes at once by calling the callback, if one was
            // given.
            if(cb != null) {
                cb.onClose();
            }
            return;
        }
        sdk.showExit(cb);
    }

    /**
     * cb is called without a null check on both early returns, so callers must pass a non-null
     * callback.
     */
    public static void showInterstitial(DoneCallback cb) {
        if(sdk == null) {
            Log.d("mitefen", "App instance is null");
            cb.onDone();
            return;
        }
        if(activity == null) {
            Log.d("mitefen", "active activity is null");
            cb.onDone();
            return;
        }
        // Uses the stored activity rather than a parameter, so it shows on the last resumed or
        // first initialised activity.
        sdk.showInterstitial(activity, cb);
    }

    public static void showVideo(String id, int duration, int reward, CloseCallback callback) {
        if(sdk == null) {
            if(callback != null) callback.onClose();
            return;
        }
        // A video that is not ready closes immediately, so a caller waiting on onClose continues
        // even though nothing was shown.
        if(!sdk.isVideoReady()) {
            if(callback != null) callback.onClose();
            return;
        }
        sdk.showVideo(id, duration, reward, callback);
    }

    public static void loadBanner(String id) {
        if(sdk == null) { return; }
        // Banner loading is dropped silently when the SDK reports banners not ready; there is no
        // callback to notify.
        if(!sdk.isBannerReady()) { return; }
        sdk.loadBanner(id);
    }

    public static void hideBanner(String id) {
        if(sdk == null) { return; }
        if(!sdk.isBannerReady()) { return; }
        sdk.hideBanner(id);
    }

    public static void showSplash(String id, CloseCallback callback) {
        if(sdk == null) {
            if(callback != null) callback.onClose();
            return;
        }
        // Same pattern as showVideo: a missing SDK or unready splash invokes onClose
        // synchronously.
        if(!sdk.isSplashReady()) {
            if(callback != null) callback.onClose();
            return;
        }
        sdk.showSplash(id, callback);
    }

    public static void showBannerPopup(String id, CloseCallback callback) {
        if(sdk == null) {
            if(callback != null) callback.onClose();
            return;
        }
        // The popup is gated on banner readiness, the same flag used by loadBanner and hideBanner.
        if(!sdk.isBannerReady()) {
            if(callback != null) callback.onClose();
            return;
        }
        sdk.showBannerPopup(id, callback);
    }

    public static void payItem(String id, CloseCallback callback) {
        if(sdk == null) {
            if(callback != null) callback.onClose();
            return;
        }
        // Purchases are refused by closing at once when the SDK reports payment disabled.
        if(!sdk.isPayEnabled()) {
            if(callback != null) callback.onClose();
            return;
        }
        sdk.payItem(id, callback);
    }

    public static void hideSplash(String id) {
        if(sdk == null) { return; }
        if(!sdk.isSplashReady()) { return; }
        sdk.hideSplash(id);
    }

    public static void reportPurchase(String item, String name, int count, float price) {
        if(sdk == null) { return; }
        // Purchase reports are dropped unless payment is enabled.
        if(!sdk.isPayEnabled()) { return; }
        sdk.reportPurchase(item, name, count, price);
    }

    public static void pay(String item, JsonObject params, ResultCallback callback) {
        if(sdk == null) {
            // Replies with an empty string, as AdSdk's default pay does; callback must not be null
            // here.
            callback.onResult("");
            return;
        }
        sdk.pay(item, params, callback);
    }

    public static void setListener(AdListener listener) {
        // A listener set before any SDK exists is discarded, so the SDK should be created first.
        if(sdk == null) { return; }
        sdk.setListener(listener);
    }

    public static AdSdk createSdk(String className) {
        try {
            Class<?> clz = Class.forName(className);
            // The class needs a public no-argument constructor; its constructor already stores the
            // instance in sdk, and this assignment repeats it. A class that is not an AdSdk throws
            // ClassCastException, which the generic catch logs.
            sdk = (AdSdk)clz.newInstance();
            return sdk;
        } catch (ClassNotFoundException e) {
            Log.e("mitefen", "ad sdk不存在：" + className);
        } catch (Exception e) {
            Log.e("mitefen", "ad sdk加载失败：" + className);
        }
        // On any failure this returns null and leaves the previous sdk value unchanged.
        return null;
    }

    public static AppConfig loadConfig(Context c) {
        // Caches the parsed config, so the asset is read at most once after a successful parse.
        if(config != null) return config;
        try {
            InputStream is = c.getAssets().open("xhappcfg.json");
            int length = is.available();
            byte[] buffer = new byte[length];
            is.read(buffer);
            is.close();
            String jsonString = new String(buffer, "UTF-8");
            config = Json.parse(jsonString, AppConfig.class);
            return config;

        } catch (Exception e) {
            Log.e("mitefen", "加载应用配置失败");
            e.printStackTrace();
        }
        // After a failure config is still null, so the next call tries the asset again.
        return config;
    }

}
