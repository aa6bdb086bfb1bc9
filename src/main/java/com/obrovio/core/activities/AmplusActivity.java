/*
 * Hosts the Cordova web view that runs the app's pages, starting every launch at the login URL,
 * and forwards Android events into it. onCreate either wipes leftover state or restores it through
 * ApplicationStateManager, then runs initApp to load resources and sync the profile language, then
 * loads the current URL and tunes the web view. A page stack kept in Global records visited URLs;
 * the back key pops it and loads the previous page, or finishes at login. NFC tags caught by
 * foreground dispatch between onResume and onPause, and local broadcasts carrying JavaScript or a
 * debug flag, are passed to the page. onDestroy stops background work and marks the run finished.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.Init;
import com.obrovio.core.R;
import com.obrovio.core.WatchdogService;
import com.obrovio.core.cordova.engine.MyWebView;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NfcManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.SynchroManager;
import com.obrovio.core.threads.SendDeviceInfoThread;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.utils.LocaleHelper;

import java.io.IOException;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaActivity;

public class AmplusActivity extends CordovaActivity {

    final String TAG = "AmplusActivity";
    /**
     * Created only when the restore dialog is shown, and used to post that dialog to the main
     * thread's queue.
     */
    Handler m_Handler;
    /**
     * Null on devices without NFC; both dispatch helpers check for that before touching it.
     */
    NfcAdapter mNfcAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate");
        AMPLogManager.info("Inicio de la aplicación. Versión: " + Global.getApplicationVersionName(this));

        // A null bundle means a fresh launch, not a re-creation of an activity the system tore
        // down.
        boolean isInitialState = savedInstanceState == null;

        // Navigation always starts over at login: the stack is replaced rather than reused, with
        // the login URL as its bottom entry.
        Global._CurrentUrl = Global.getLoginUrl();
        Global._PagesStack = new Stack<>();
        Global._PagesStack.push(Global._CurrentUrl);

        // Temporary files and saved state are cleared only on a fresh launch after the previous
        // run reached onDestroy; a re-creation, or a run that never finished, restores the saved
        // state instead.
        if (isInitialState && ApplicationStateManager.isFinished(getApplicationContext())) {
            Global.deleteTemporaryDir();

            try {
                // A failure while clearing is logged and startup continues.
                ApplicationStateManager.removeAll(getApplicationContext());
            } catch (Exception ex) {
                AMPLogManager.error(Global.getStackTrace(ex));
            }
        } else {
            Log.i("onCreate", "Restore");
            AMPLogManager.info("Estado - Restauración de la aplicación");
            ApplicationStateManager.restore(getApplicationContext());
        }

        this.setRequestedOrientation(Global.ORIENTATION);

        Global._Context = this.getApplicationContext();

        // Runs before init and the first page load so resources, language and profile are ready;
        // if resource loading fails it queues the restore dialog and startup goes on.
        initApp();

        // init creates appView, which the cache clear, loadUrl and settings below all need.
        super.init();
        appView.clearCache(true);

        super.loadUrl(Global._CurrentUrl);

        setWebViewSettings((MyWebView) appView.getView());

        setContentView(R.layout.main);

        FrameLayout splashLayout = findViewById(R.id.splashLayout);
        // Only the progress bar is hidden here; the splash image stays in the frame.
        splashLayout.findViewById(R.id.progressBar1).setVisibility(View.GONE);

        // The web view is appended to the splash frame with a transparent background, so the
        // splash image beneath shows through until onStart removes it.
        View view = appView.getView();
        view.setBackgroundColor(Color.argb(00, 0, 51, 153));
        splashLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        this.appView.getView().setBackgroundColor(Color.TRANSPARENT);

        // The battery broadcast is sticky, so Global.BatteryLevel is filled at once and then kept
        // current; onDestroy unregisters it.
        registerReceiver(mBatteryLevelInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        mNfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

        // Both receivers are local-only and are removed in onDestroy.
        registerExecuteJsReceiver();
        registerSetDebugEnabledReceiver();
        startService(new Intent(this, WatchdogService.class));
        logPermissions();
        setCrashlyticsUserId();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // An access-denied error is answered by loading the same URL again instead of Cordova's
        // error handling; every error is logged either way.
        if (description.contains("ERR_ACCESS_DENIED")) {
            this.loadUrl(failingUrl);
        } else {
            super.onReceivedError(errorCode, description, failingUrl);
        }

        AMPLogManager.warn(String.format(Locale.getDefault(),
                "onReceivedError - Code: %d, Desc: %s, Url: %s",
                errorCode, description, failingUrl));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources resolve in the language chosen through LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only results of the EXIT request are acted on here; every result still reaches Cordova
        // below.
        if (requestCode == Common.RequestCodes.EXIT) {
            if (resultCode == RESULT_OK) {
                this.finish();
            } else if (resultCode == Common.ResultCodes.CHANGE_LANGUAGE) {
                // On N and later recreate rebuilds the activity with the new locale; earlier
                // versions re-run initApp and reload the current page in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    recreate();
                }
                else {
                    initApp();
                    super.loadUrl(Global._CurrentUrl);
                }
            } else if (resultCode == Common.ResultCodes.BACK_TO_LOGIN) {
                // Sync, device-info sending and tracking stop before the user is returned to
                // login.
                SynchroManager.stop(getApplicationContext());
                SendDeviceInfoThread.stop();
                TrackingService.stop(getApplicationContext());

                // Nothing is reloaded when the view is already on login; otherwise the stack is
                // reset to hold only the login URL.
                if (!this.appView.getUrl().equals(Global.getLoginUrl())) {
                    Global._PagesStack.clear();
                    Global._PagesStack.add(Global.getLoginUrl());
                    super.loadUrl(Global.getLoginUrl());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onDestroy() {

        // Tear-down mirrors onCreate; ApplicationStateManager.finish marks the run as finished so
        // that the next fresh launch clears state instead of restoring it.
        FilesUtil.deleteDirectory(Path.getSavedStateDir());

        unregisterReceiver(mBatteryLevelInfo);
        unregisterExecuteJsReceiver();
        unregisterSetDebugEnabledReceiver();

        TrackingService.stop(getApplicationContext());
        discardNotification(Common.NotificationIds.NEARBY_POINT);

        SynchroManager.stop(getApplicationContext());
        SendDeviceInfoThread.stop();

        Global.deleteGlobals();

        ApplicationStateManager.finish(getApplicationContext());

        super.onDestroy();

        Log.e("am+", "Fin de aplicación");
        AMPLogManager.info("Estado - Finalización de la aplicación");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(TAG, "onSaveInstanceState");

        // State is persisted through ApplicationStateManager rather than the bundle; onCreate
        // reads it back with restore.
        ApplicationStateManager.save(getApplicationContext());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.e(TAG, "RestoreInstanceState");
        AMPLogManager.info("RestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");
        // Tags reach here through the SINGLE_TOP pending intent of foreground dispatch; only the
        // three NFC discovery actions are handled and any other intent is ignored.
        if (intent != null) {
            if (intent.getAction() != null) {
                String action = intent.getAction();

                if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
                        action.equals(NfcAdapter.ACTION_TECH_DISCOVERED) ||
                        action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {

                    // The tag data is serialized to JSON and raised in the page as an nfcReceived
                    // document event.
                    String json = NfcManager.getNfcData(intent).toString();
                    this.appView.loadUrl("javascript:cordova.fireDocumentEvent('nfcReceived' ," + json + ");");
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestart() {
        Log.e(TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause");

        // Foreground dispatch may only be active while the activity is in front; onResume enables
        // it again.
        stopForegroundDispatch(mNfcAdapter);
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");

        setupForegroundDispatch(mNfcAdapter);
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        Log.e(TAG, "onPostResume");
        super.onPostResume();
    }

    @Override
    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();

        // Five seconds after start the splash image is removed, leaving the web view alone in the
        // frame; System.gc only hints that the bitmap can be reclaimed.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                FrameLayout splashLayout = AmplusActivity.this.findViewById(R.id.splashLayout);
                splashLayout.removeView(splashLayout.findViewById(R.id.splashImage));
                System.gc();
            }
        }, TimeUnit.SECONDS.toMillis(5));
    }

    @Override
    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public Object onMessage(String id, Object data) {
        // Plugins send messages here; a requested orientation is applied only when it differs from
        // the current one.
        if (id.equals("orientation")) {
            int orientation = (int) data;

            if (this.getRequestedOrientation() != orientation)
                this.setRequestedOrientation(orientation);
        } else if (id.equals("onPageStarted")) {
            // For onPageStarted the data is the URL that began loading.
            String currentUrl = (String) data;

            // The login and app-list pages are forced back to the default orientation.
            if (currentUrl.equals(Global.getLoginUrl()) || currentUrl.equals(Global.getAppListUrl())) {
                if (this.getRequestedOrientation() != Global.ORIENTATION)
                    this.setRequestedOrientation(Global.ORIENTATION);
            }

            // Checked against the lowercased login URL; on a match globals are reset and
            // background work stops, as on a return to login.
            if (currentUrl.equals(Global.getLoginUrl().toLowerCase())) {
                Global.initGlobals();

                SynchroManager.stop(getApplicationContext());
                SendDeviceInfoThread.stop();
                TrackingService.stop(getApplicationContext());
            }

            AMPLogManager.info("Navegación - " + currentUrl);
        }

        // Every message, handled or not, is still passed to Cordova.
        return super.onMessage(id, data);
    }

    /**
     * Loads resources, then sets the stored profile's locale to the current language code and
     * saves it. A resource failure queues the restore dialog but the steps after it still run; a
     * failed profile save is only logged.
     */
    private void initApp() {
        Context context = getApplicationContext();

        try {
            // Inicializa la Base de datos.
            Init.loadResources(context);
        } catch (Exception ex) {
            AMPLogManager.error(Global.getStackTraceLog("Error al inicializar la base de datos", ex));
            showRestoreDialog();
        }

        // Comprueba el lenguaje de la aplicación.
        Global.checkLanguage(context);

        // Actualiza el perfil con el lenguaje de la aplicación.
        Global._Profile = FilesManager.loadProfile();
        Global._Profile.setLocale(LanguageManager.getCode());

        try {
            FilesManager.saveProfile(Global._Profile);
        } catch (IOException e) {
            e.printStackTrace();
            AMPLogManager.trace(e.getMessage());
        }
    }

    @SuppressWarnings("deprecation")
    private void setWebViewSettings(MyWebView webView) {
        WebSettings ws = webView.getSettings();

        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(false);
        ws.setUseWideViewPort(true);
        ws.setAllowFileAccess(true);
        // Lets pages loaded from file URLs read other local files.
        ws.setAllowFileAccessFromFileURLs(true);

        webView.requestFocus(View.FOCUS_DOWN);

        // Taps give the web view focus so its inputs get key events; returning false leaves the
        // touch for the web view to handle.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // When the page has not claimed the back button, the back key's release drives
                // native history through backToPreviousPage and is consumed.
                if (!appView.isButtonPlumbedToJs(KeyEvent.KEYCODE_BACK) &&
                        keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    backToPreviousPage();
                    return true;
                }
                return false;
            }
        });

        // Debugging
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging is on when the stored debugEnabled preference is set or the build
            // is debuggable; the SET_DEBUG_ENABLED broadcast can change it later.
            WebView.setWebContentsDebuggingEnabled(
                    PreferencesManager.getBooleanPreference(getApplicationContext(), "debugEnabled", false) ||
                    (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Lets media play without a user tap.
            ws.setMediaPlaybackRequiresUserGesture(false);
        }

        String userAgent = ws.getUserAgentString();

        // The Chrome major version in the user agent is compared with the configured minimum
        // before the agent is stored globally.
        checkWebViewVersion(getWebViewVersion(userAgent));

        Global.USER_AGENT = userAgent;
    }

    /**
     * Pops the current page; finishes when the view shows login or the stack is now empty,
     * otherwise loads the new top without popping it. Example: stack [login, list, form] while on
     * form pops form, loads list and leaves [login, list].
     */
    private void backToPreviousPage() {
        if (!Global._PagesStack.empty()) {
            Global._PagesStack.pop();

            if (this.appView.getUrl().equals(Global.getLoginUrl()) || Global._PagesStack.empty()) {
                this.finish();
            } else {
                String url = Global._PagesStack.peek();
                Global.checkAppUrl(getApplicationContext(), url);

                // Plugins hear of the back navigation before the load starts.
                this.appView.postMessage("backToPreviousPage", url);
                this.appView.loadUrl(url);
            }
        }
    }

    private BroadcastReceiver mBatteryLevelInfo = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Missing level extras count as 0.
            Global.BatteryLevel = intent.getIntExtra("level", 0);
        }
    };

    /**
     * Keeps the digits after the last Chrome/ in the agent, stopping at the first non-digit, so
     * the major version remains; an agent without Chrome/ yields "0".
     */
    private String getWebViewVersion(String agent) {
        final String chromePrefix = "Chrome/";
        String version = "0";
        Pattern p = Pattern.compile(chromePrefix + "(\\d*)");

        Matcher m = p.matcher(agent);

        while (m.find()) {
            if (m.groupCount() == 1) {
                version = m.group(1);
            }
        }

        return version;
    }

    /**
     * Below the configured minimum, a cancelable dialog offers a Download button that opens the
     * WebView listing in the Play Store.
     */
    private void checkWebViewVersion(String version) {
        int installedWebViewVersion = Integer.parseInt(version);
        int minWebViewVersion = AppSettingsManager.getInstance(getApplicationContext()).getSettings().getMinWebViewVersion();

        if (installedWebViewVersion < minWebViewVersion) {
            String title = LanguageManager.getText("WebViewVersionWarningTitle");
            // The warning text is a format string filled with the app's label.
            String message = String.format(LanguageManager.getText("WebViewVersionWarningMessage"), getString(getApplicationInfo().labelRes));

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview"));
                    startActivity(intent);
                }
            };

            AlertDialog dialog = UIHelper.createDialog(AmplusActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(LanguageManager.getText("Download"), listener)
                    .create();

            dialog.show();
        }
    }

    private void discardNotification(int notificationId) {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // Removes the nearby-point notification when called from onDestroy, so none outlives the
        // activity.
        notificationManager.cancel(notificationId);
    }

    // Muestra el diálogo para restaurar la base de datos
    private void showRestoreDialog() {
        // Posting delays the dialog until the current main-thread work, such as onCreate, has
        // returned.
        m_Handler = new Handler();
        m_Handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialog = UIHelper.createDialog(AmplusActivity.this);
                alertDialog.setTitle(LanguageManager.getText("Warning"))
                        .setMessage(LanguageManager.getText("DatabaseInitError"));
                alertDialog.setPositiveButton(LanguageManager.getText("RestoreDatabase"), mRestoreListener);
                alertDialog.setNegativeButton(LanguageManager.getText("Exit"), mFinishListener);
                alertDialog.create().show();
            }
        });
    }

    /**
     * Deletes the database file if present, then shows the outcome and finishes the activity when
     * the user confirms.
     */
    private android.content.DialogInterface.OnClickListener mRestoreListener =
            new android.content.DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                    String message = LanguageManager.getText("DatabaseRestored");

                    // With no database file there is nothing to delete and the restored message is
                    // shown.
                    if (FilesUtil.exists(Path.getDataBasePath(getApplicationContext()))) {
                        if ((FilesUtil.deleteFile(Path.getDataBasePath(getApplicationContext())))) {
                            message = LanguageManager.getText("DatabaseRestored");
                        } else {
                            message = LanguageManager.getText("No se pudo reestablecer la base de datos. Vuelva a ejecutar la aplicación.");
                        }
                    }

                    AlertDialog.Builder alertDialog = UIHelper.createDialog(AmplusActivity.this);
                    alertDialog.setTitle("")
                            .setMessage(message);
                    alertDialog.setPositiveButton("Aceptar", mFinishListener);
                    alertDialog.create().show();
                }
            };

    /**
     * Shared by the Exit button and the result dialog; both end the activity.
     */
    private android.content.DialogInterface.OnClickListener mFinishListener =
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };

    @Override
    public void onBackPressed() {
        // No se realiza ninguna acción.
    }

    /**
     * Runs the JavaScript carried in the EXTRA_JS extra of a local broadcast in the page.
     */
    private BroadcastReceiver mExecuteJsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String javascript = intent.getStringExtra(Common.Extras.EXTRA_JS);
            appView.loadUrl("javascript:" + javascript);
        }
    };

    private BroadcastReceiver mSetDebugEnabledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Overrides the setting chosen in setWebViewSettings; without the extra debugging
                // is turned off.
                boolean enabled = intent.getBooleanExtra("enabled", false);

                WebView.setWebContentsDebuggingEnabled(enabled);
            }
        }
    };

    private void setupForegroundDispatch(final NfcAdapter adapter) {
        if (adapter != null) {
            // SINGLE_TOP makes tag intents reach this instance through onNewIntent instead of
            // starting a new one.
            final Intent i = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Mutable so the system can add the tag extras to the intent it delivers.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_MUTABLE);
            IntentFilter[] filters = null;
            // One tech list, used when the intent is TECH_DISCOVERED.
            String[][] techLists = new String[][]{
            new String[]{
                IsoDep.class.getName(), NfcA.class.getName(),
                NfcB.class.getName(), NfcF.class.getName(),
                NfcV.class.getName(), Ndef.class.getName(),
                NdefFormatable.class.getName(),
                MifareClassic.class.getName(),
                MifareUltralight.class.getName()
            }
            };

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

            try {
                // addDataType declares a checked malformed-MIME exception; the wildcard matches
                // NDEF messages of any MIME type.
                ndef.addDataType("*/*");
                filters = new IntentFilter[] {
                    ndef, tech, tag
                };
            } catch (Exception e) {
                Log.e("TagDispatch", e.toString());
            }

            adapter.enableForegroundDispatch(this, pendingIntent, filters, techLists);
        }
    }

    private void stopForegroundDispatch(final NfcAdapter adapter) {
        if (adapter != null) {
            adapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Runs on a worker thread and logs, for each of the five permissions, whether it is granted.
     */
    private void logPermissions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                };

                for (int i = 0; i < permissions.length; i++)
                    AMPLogManager.info(String.format("Permiso - %s - %b", permissions[i],
                            PermissionHelper.hasPermission(AmplusActivity.this.getApplicationContext(), permissions[i])));
            }
        }).start();
    }

    /**
     * Tags crash reports with the stored user's client, contract and login joined by slashes; with
     * no credentials or user nothing is set, and any error is only a warning.
     */
    private void setCrashlyticsUserId() {
        try {
            DatabaseManager databaseManager = Global.getDatabaseManager(getApplicationContext());
            Credentials credentials = databaseManager.getCredentials();

            if (credentials != null) {
                UserContract user = databaseManager.getUser(credentials.getLogin());

                if (user != null)
                    Crashlytics.setCustomKey("UserId", user.getClient() + "/" + user.getContract() + "/" + user.getLogin());
            }
        } catch (Exception ex) {
            AMPLogManager.warn("Crashlytics - setCrashlyticsUserId: " + ex.getMessage());
        }
    }

    /**
     * Local registration means only broadcasts sent inside this process reach the receiver.
     */
    private void registerExecuteJsReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mExecuteJsReceiver,
                new IntentFilter(Common.Actions.ACTION_EXECUTE_JS));
    }

    private void unregisterExecuteJsReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExecuteJsReceiver);
    }

    private void registerSetDebugEnabledReceiver() {
        LocalBroadcastManager.getInstance(this).registerReceiver(mSetDebugEnabledReceiver,
                new IntentFilter(Common.Actions.ACTION_SET_DEBUG_ENABLED));
    }

    private void unregisterSetDebugEnabledReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSetDebugEnabledReceiver);
    }
}
