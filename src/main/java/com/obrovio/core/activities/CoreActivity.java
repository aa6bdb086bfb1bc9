/*
 * Gates app startup on a runtime permission chosen by API level: storage below KitKat, phone state
 * from KitKat up to but not including Q, and none from Q on. onCreate checks it and either runs
 * onInit at once or starts a request. Grant results come back through onRequestPermissionsResult,
 * and a return from the system settings screen comes back through onActivityResult. Both paths end
 * in init, which calls Init.initialize before onInit. Each request hands PermissionHelper two
 * dialogs: one that asks again or finishes the activity, and one that opens the app's settings
 * page.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;

public class CoreActivity extends Activity {
  /**
   * Request code for the settings screen. It holds the same value as the phone permission code,
   * and the never-ask dialogs pass the phone code to openApplicationDetailsSettings, so the
   * settings result matches this check in onActivityResult.
   */
  private final int CODE_REQUEST_APPLICATION_SETTINGS = 1000;
  private final int CODE_PERMISSION_PHONE = 1000;
  private final int CODE_PERMISSION_STORAGE = 1001;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout comes from the overridable getActivityContentView, so a subclass picks its screen
    // before the permission flow starts.
    setContentView(getActivityContentView());

    //Check permissions here
    if (hasPermissions()) {
      // With the permission already held only onInit runs here; Init.initialize is reached only
      // through init, after a grant.
      onInit();
    } else {
      requestPermissions();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (requestCode == this.CODE_REQUEST_APPLICATION_SETTINGS) {
      // Back from the settings screen the permission is checked again. If it is still missing,
      // this call starts a new request and returns false, so init waits for the next result.
      if (requestPermissions()) { //if permission granted
        init();
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    //Any time request permission is denied, it goes to here (onrequestpermission result), not onActivityResult
    if (requestCode == CODE_PERMISSION_PHONE) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Above KitKat the phone permission is the only one asked, so a grant completes the flow.
        // At or below KitKat the storage permission is checked next, which requests it when
        // missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
          init();
        } else {
          if (checkStoragePermission()) {
            init();
          }
        }
      } else {
        // An empty result, which the platform returns when the request is interrupted, counts as a
        // denial, so the request with its dialogs is made again.
        requestPhonePermission();
      }
    } else if (requestCode == CODE_PERMISSION_STORAGE) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        init();
      } else {
        requestStoragePermission();
      }
    }
  }

  protected void onInit() {

    // TODO: Sacar el init de aca?
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs on a new thread so onCreate and the permission callbacks return without waiting for
        // it.
        Init.run(CoreActivity.this);
      }
    }).start();
  }

  //******************//
  // PERMISION METHODS//
  //******************//
  private boolean hasPermissions() {
    // Starting from true means API Q and above need no permission and return true without any
    // check.
    boolean hasPermission = true;
    int apiVersion = Build.VERSION.SDK_INT;
    if (apiVersion < Build.VERSION_CODES.KITKAT) {
      hasPermission &= hasStoragePermission();
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      hasPermission &= hasPhonePermission();
    }
    return hasPermission;
  }

  /**
   * Same API split as hasPermissions, but a missing permission is requested on the way; true means
   * nothing had to be requested.
   */
  private boolean requestPermissions() {
    boolean result = true;
    int apiVersion = Build.VERSION.SDK_INT;

    if (apiVersion < Build.VERSION_CODES.KITKAT) {
      result &= checkStoragePermission();
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      result &= checkPhonePermission();
    }
    return result;
  }

  private boolean checkPhonePermission() {
    if (!hasPhonePermission()) {
      requestPhonePermission();
      return false;
    } else {
      return true;
    }
  }

  private boolean checkStoragePermission() {
    if (!hasStoragePermission()) {
      requestStoragePermission();
      return false;
    } else {
      return true;
    }
  }

  private boolean hasPhonePermission() {
    return PermissionHelper.hasPermission(this, Manifest.permission.READ_PHONE_STATE);
  }

  private void requestPhonePermission() {

    // Both dialog pairs are built up front and handed to PermissionHelper together with the
    // request code.
    String deniedTitle = getString(R.string.denied_phone_permission_title);
    String deniedMessage = getString(R.string.denied_phone_permission_message);

    String alwaysDeniedTitle = getString(R.string.never_ask_phone_permission_title);
    String alwaysDeniedMessage = getString(R.string.never_ask_phone_permission_message);

    // Request identificar telefono
    PermissionHelper.requestPermission(
      this, Manifest.permission.READ_PHONE_STATE, CODE_PERMISSION_PHONE,
      getPermissionDeniedDialog(deniedTitle, deniedMessage, Manifest.permission.READ_PHONE_STATE, CODE_PERMISSION_PHONE),
      getPermissionNeverAskDialog(alwaysDeniedTitle, alwaysDeniedMessage, CODE_PERMISSION_PHONE));
  }

  private boolean hasStoragePermission() {
    return PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  private void requestStoragePermission() {
    String deniedTitle = getString(R.string.denied_storage_permission_title);
    String deniedMessage = getString(R.string.denied_storage_permission_message);

    String alwaysDeniedTitle = getString(R.string.never_ask_storage_permission_title);
    String alwaysDeniedMessage = getString(R.string.never_ask_storage_permission_message);

    // Request storage
    PermissionHelper.requestPermission(
      this, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_PERMISSION_STORAGE,
      getPermissionDeniedDialog(deniedTitle, deniedMessage, Manifest.permission.WRITE_EXTERNAL_STORAGE, CODE_PERMISSION_STORAGE),
      getPermissionNeverAskDialog(alwaysDeniedTitle, alwaysDeniedMessage, CODE_PERMISSION_PHONE));
  }

  /**
   * Continue requests the permission again with the same code, so the answer returns to
   * onRequestPermissionsResult; Cancel finishes the activity.
   */
  private AlertDialog getPermissionDeniedDialog(String title, String message, final String permission, final int requestCode) {

    return UIHelper.createConfirmDialog(this, title, message, getString(R.string.continue_),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            PermissionHelper.requestPermission(CoreActivity.this, permission, requestCode);
          }
        }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            CoreActivity.this.finish();
          }
        });
  }

  /**
   * Grant opens the app details screen with the given request code, so the return lands in
   * onActivityResult; Cancel finishes the activity.
   */
  private AlertDialog getPermissionNeverAskDialog(String title, String message, final int requestCode) {

    return UIHelper.createConfirmDialog(this, title, message, getString(R.string.grant_permission),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            CoreActivity.this.openApplicationDetailsSettings(requestCode);
          }
        }, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            CoreActivity.this.finish();
          }
        });
  }

  private void openApplicationDetailsSettings(int requestCode) {
    Intent intent = new Intent();
    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI points the system settings action at this app's own details page.
    Uri uri = Uri.fromParts("package", getPackageName(), null);
    intent.setData(uri);
    startActivityForResult(intent, requestCode);
  }

  private void init() {
    // Initialize runs on the calling thread before onInit starts Init.run on a background thread.
    Init.initialize(this);
    onInit();
  }

  //*********************//
  // optionally override //
  //*********************//
  //OVERRIDE to set another activity content view ie R.layout.main
  protected int getActivityContentView() {
    // Default layout; subclasses override this to show their own.
    return R.layout.main;
  }


}
