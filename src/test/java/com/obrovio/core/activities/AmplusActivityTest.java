package com.obrovio.core.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.obrovio.core.R;
import com.obrovio.core.AppLauncher;
import com.obrovio.core.WatchdogService;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.tracking.TrackingService;
import com.obrovio.data.services.token.SecurityToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric tests of the main Cordova screen: launch and splash, back key, NFC, script
 * broadcasts, exit results, state restore, dialogs and session services.
 */
@RunWith(RobolectricTestRunner.class)
public class AmplusActivityTest {

    private static final String PAGE_1 = "file:///android_asset/www/applist.html";
    private static final String PAGE_2 = "file:///android_asset/www/app.html";

    /**
     * Runs the activity through resume, then drains the main looper so posted work such as the
     * first page load and any dialogs has run before a test asserts.
     */
    private static ActivityController<AmplusActivity> startScreen() {
        ActivityController<AmplusActivity> controller = Robolectric.buildActivity(AmplusActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Runs only tasks already due on the main looper; delayed tasks, like the splash removal, need
     * idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The last URL handed to the WebView, including javascript: URLs from injected events, so it
     * can differ from the view's getUrl().
     */
    private static String lastUrl(AmplusActivity activity) {
        return shadowOf((android.webkit.WebView) AppLauncher.appView(activity).getView()).getLastLoadedUrl();
    }

    /**
     * The shown dialog with this message. Cordova's page-load timeout (no page ever finishes
     * loading on this host) may add an error dialog at any time, so the latest is not used.
     */
    private static AlertDialog dialog(String message) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", which simply fails to match instead
            // of throwing.
            if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        throw new AssertionError("No dialog: " + message);
    }

    /** Opens pages as the web app does: loaded and pushed on the page stack. */
    private static void open(AmplusActivity activity, String url) {
        AppLauncher.appView(activity).loadUrl(url);
        Global._PagesStack.push(url);
        // The recreate test expects this value to come back after the activity is rebuilt.
        Global._CurrentUrl = url;
        idle();
    }

    @Test
    public void launcherOpensLoginPageAndRemovesSplash() throws Exception {
        // The activity is built from the launcher's own intent so that whatever it carries reaches
        // the screen.
        Intent next = AppLauncher.launch();
        assertEquals(AmplusActivity.class.getName(), next.getComponent().getClassName());

        AmplusActivity activity = Robolectric.buildActivity(AmplusActivity.class, next).setup().get();
        idle();
        assertEquals(Global.getLoginUrl(), AppLauncher.appView(activity).getUrl());
        assertNotNull(activity.findViewById(R.id.splashImage));

        // The splash is removed by delayed work due within 5 s of simulated time; idle() alone
        // leaves it in place.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertNull(activity.findViewById(R.id.splashImage));
        assertNotNull(activity.findViewById(R.id.webview));
    }

    /** The back key as Android delivers it to the focused view: down, then up. */
    private static boolean pressBack(AmplusActivity activity) {
        // Keys go to the WebView, not the activity, so the Cordova view's own key handling is
        // exercised.
        android.view.View webView = AppLauncher.appView(activity).getView();
        webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Only the result of the up event is returned to the caller.
        boolean handled = webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    @Test
    public void backKeyPopsThePageStackAndFinishesAtLogin() {
        AmplusActivity activity = startScreen().get();
        open(activity, PAGE_1);
        open(activity, PAGE_2);

        // The stack starts as [login, PAGE_1, PAGE_2]; one press pops PAGE_2 and reloads PAGE_1.
        assertTrue(pressBack(activity));
        assertEquals(Arrays.asList(Global.getLoginUrl(), PAGE_1), Global._PagesStack);
        assertEquals(PAGE_1, lastUrl(activity));

        pressBack(activity);
        assertEquals(Global.getLoginUrl(), lastUrl(activity));
        assertFalse(activity.isFinishing());

        // With only the login page left, back finishes the activity instead of loading a page.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClaimedByThePageGoesToCordova() {
        AmplusActivity activity = startScreen().get();
        open(activity, PAGE_1);
        // Once the page has claimed the back key, the press counts as handled but neither the
        // stack nor the page changes.
        AppLauncher.appView(activity).setButtonPlumbedToJs(KeyEvent.KEYCODE_BACK, true);

        assertTrue(pressBack(activity));
        assertEquals(Arrays.asList(Global.getLoginUrl(), PAGE_1), Global._PagesStack);
        assertEquals(PAGE_1, lastUrl(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nfcTagFiresNfcReceivedWithTheTagJson() throws Exception {
        ActivityController<AmplusActivity> controller = startScreen();
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x7F})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
                        new NdefMessage[]{new NdefMessage(NdefRecord.createUri("https://example.org"))});
        controller.newIntent(tag);
        idle();

        // The event arrives as a javascript: URL; the text between this exact prefix, space before
        // the comma included, and the closing ");" must be valid JSON.
        String prefix = "javascript:cordova.fireDocumentEvent('nfcReceived' ,";
        String url = lastUrl(controller.get());
        assertTrue(url, url.startsWith(prefix) && url.endsWith(");"));
        JSONObject json = new JSONObject(url.substring(prefix.length(), url.length() - 2));
        // The id is upper-case hex with no separators: bytes 04, A1, 7F give "04A17F".
        assertEquals("04A17F", json.getString("id"));
        assertEquals(NdefRecord.TNF_WELL_KNOWN, json.getJSONArray("ndef").getJSONObject(0).getInt("tnf"));
    }

    /** The system adds the tag extras to the foreground-dispatch intent, so it must be mutable. */
    @Test
    public void nfcForegroundDispatchIntentIsMutable() {
        Application app = RuntimeEnvironment.getApplication();
        // Without the NFC feature the default adapter is null and no foreground dispatch is
        // registered.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        startScreen();
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent();
        assertNotNull(dispatch);
        assertFalse(shadowOf(dispatch).isImmutable());
    }

    @Test
    public void executeJsBroadcastRunsTheScriptInThePage() {
        AmplusActivity activity = startScreen().get();
        // The script must reach the page prefixed with "javascript:".
        Global.executeJs(activity.getApplicationContext(), "app.refresh();");
        idle();
        assertEquals("javascript:app.refresh();", lastUrl(activity));
    }

    @Test
    public void exitResults() {
        AmplusActivity activity = startScreen().get();
        // EXIT with RESULT_OK finishes the screen; the later cases each start a fresh screen.
        activity.onActivityResult(Common.RequestCodes.EXIT, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());

        ActivityController<AmplusActivity> controller = startScreen();
        AmplusActivity first = controller.get();
        // CHANGE_LANGUAGE rebuilds the activity, so the controller ends up holding a new instance.
        first.onActivityResult(Common.RequestCodes.EXIT, Common.ResultCodes.CHANGE_LANGUAGE, null);
        idle();
        assertNotSame(first, controller.get());

        activity = startScreen().get();
        open(activity, PAGE_1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        // BACK_TO_LOGIN cuts the stack down to the login page, loads it and stops TrackingService.
        activity.onActivityResult(Common.RequestCodes.EXIT, Common.ResultCodes.BACK_TO_LOGIN, null);
        idle();
        assertEquals(Arrays.asList(Global.getLoginUrl()), Global._PagesStack);
        assertEquals(Global.getLoginUrl(), lastUrl(activity));
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void stateIsRestoredAfterRecreateAndClearedAfterAFinishedRun() {
        ActivityController<AmplusActivity> controller = startScreen();
        open(controller.get(), PAGE_1);

        // Recreate goes through saved instance state; page, stack and current URL must all come
        // back.
        controller.recreate();
        idle();
        assertEquals(PAGE_1, Global._CurrentUrl);
        assertEquals(Arrays.asList(Global.getLoginUrl(), PAGE_1), Global._PagesStack);
        assertEquals(PAGE_1, AppLauncher.appView(controller.get()).getUrl());

        // After a full destroy, a new start begins at login with a one-entry stack, so saved state
        // does not carry into a new run.
        controller.pause().stop().destroy();
        AmplusActivity next = startScreen().get();
        assertEquals(Global.getLoginUrl(), AppLauncher.appView(next).getUrl());
        assertEquals(Arrays.asList(Global.getLoginUrl()), Global._PagesStack);
    }

    @Test
    public void restoreDialogDeletesTheDatabaseAndFinishes() {
        AmplusActivity activity = startScreen().get();
        File database = new File(Path.getDataBasePath(activity));
        assertTrue(database.exists());

        // showRestoreDialog is private and is reached by name; renaming it breaks this test.
        ReflectionHelpers.callInstanceMethod(activity, "showRestoreDialog");
        idle();
        AlertDialog dialog = dialog(LanguageManager.getText("DatabaseInitError"));
        // Confirming deletes the database file and shows a second dialog, whose OK finishes the
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(database.exists());
        dialog(LanguageManager.getText("DatabaseRestored")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    // The host WebView's user agent names no Chrome version, below the settings' minimum.
    @Test
    public void oldWebViewShowsTheWarning() {
        AmplusActivity activity = startScreen().get();
        // The warning text is a format string filled with the app name.
        AlertDialog dialog = dialog(String.format(LanguageManager.getText("WebViewVersionWarningMessage"),
                activity.getString(R.string.app_name)));
        assertEquals(LanguageManager.getText("WebViewVersionWarningTitle"), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void loginPageAndDestroyStopTheSessionServices() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<AmplusActivity> controller = startScreen();
        // The first service the screen starts is WatchdogService.
        assertEquals(new ComponentName(app, WatchdogService.class), shadowOf(app).getNextStartedService().getComponent());

        Global._Token = new SecurityToken("token");
        // Sent as the page-start plugin message; reaching the login page clears the session token
        // and stops TrackingService.
        AppLauncher.appView(controller.get()).getPluginManager().postMessage("onPageStarted", Global.getLoginUrl());
        assertNull(Global._Token);
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Destroy stops TrackingService again, although the token is already null.
        controller.pause().stop().destroy();
        assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
