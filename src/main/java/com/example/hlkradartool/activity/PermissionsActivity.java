/*
 * A caller starts this through the static startActivityForResult with a list of permissions.
 * onCreate filters that list through PermissionsChecker. If nothing is missing, it finishes at
 * once with the granted result. Otherwise it asks the system for the missing permissions and
 * finishes from onRequestPermissionsResult.
 */
package com.example.hlkradartool.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.example.hlkradartool.util.PermissionsChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for those of the given permissions that are still missing, then returns to the caller with
 * result 0 when all are granted and 1 when any is denied.
 */
public class PermissionsActivity extends Activity {
    private static final int PERMISSIONS_GRANTED = 0;
    private static final int PERMISSIONS_DENIED = 1;
    /**
     * Each instance makes at most one request, so onRequestPermissionsResult does not check the
     * request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String EXTRA_PERMISSIONS = "permissions";

    /**
     * The caller's requestCode comes back in its onActivityResult with result 0 or 1. For example,
     * passing camera and location with camera already granted asks only for location.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        Intent intent = new Intent(activity, PermissionsActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionsChecker permissionsChecker = new PermissionsChecker(this);
        List<String> missing = new ArrayList<>();
        // Requires the "permissions" extra exactly as startActivityForResult puts it.
        for (String permission : getIntent().getStringArrayExtra(EXTRA_PERMISSIONS)) {
            if (permissionsChecker.lacksPermissions(permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            finishWithResult(PERMISSIONS_GRANTED);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // One denial keeps granted false for the rest of the loop. For example, results
            // {GRANTED, DENIED} give result 1.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        finishWithResult(granted ? PERMISSIONS_GRANTED : PERMISSIONS_DENIED);
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }
}
