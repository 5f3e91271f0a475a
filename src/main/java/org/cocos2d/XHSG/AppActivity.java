/*
 * Hands the activity's lifecycle, activity results and permission answers to AdManager's static
 * API, after choosing the SDK by class name in onCreate. The SDK must be created before
 * initInActivity runs. If READ_PHONE_STATE is not yet granted, initialization finishes only when
 * the permission answer at onRequestPermissionsResult is passed on.
 */
package org.cocos2d.XHSG;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mitefen.ad.AdManager;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AdManager loads this class by name. An unknown class, or one that is not an AdSdk,
        // leaves AdManager without an SDK, and every later call then finishes at once.
        AdManager.createSdk("com.mitefen.ad.stub.StubSdk");
        AdManager.initInActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AdManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AdManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
