package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.obrovio.core.AppLauncher;
import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.activities.messaging.InboxActivity;
import com.obrovio.core.activities.messaging.MessageWithCategoryItem;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.receiver.NotificationClickReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

/**
 * Commands dispatched as a push would deliver them, with the main screen running and a local
 * back-office server recording uploads.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {

    private BackOfficeServer server;
    private AmplusActivity activity;
    private Context context;

    @Before
    public void setUp() throws Exception {
        activity = AppLauncher.start().get();
        context = activity.getApplicationContext();
        server = TestBackOffice.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The looper is drained so the notification and the page event are posted before any
     * assertion.
     */
    private void dispatch(String code, HashMap<String, String> extras, String... parameters) {
        CommandManager.dispatchCommand(context, new CommandManager().new Command(code, parameters, extras));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUrl() {
        return shadowOf((WebView) AppLauncher.appView(activity).getView()).getLastLoadedUrl();
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private String pushEvent(String command) {
        // Expected event: the command JSON wrapped in {command:...}, with no trailing semicolon.
        return "javascript:cordova.fireDocumentEvent('pushReceived', {command:" + command + "})";
    }

    /**
     * Upload names for generated files start with "temp_"; the first name with the suffix wins, or
     * null when none matches.
     */
    private Map.Entry<String, byte[]> upload(String suffix) {
        for (Map.Entry<String, byte[]> upload : server.getUploads().entrySet()) {
            if (upload.getKey().startsWith("temp_") && upload.getKey().endsWith(suffix))
                return upload;
        }
        return null;
    }

    // The commands the page sees; notice, sync and delete notices; inbox update downloads.
    @Test
    public void externalCommandsActAndFirePushReceived() throws Exception {
        // Code "0" is a notice: titled with the NOTICE text, with the first parameter as its body.
        dispatch("0", null, "Revise la orden");
        assertEquals(LanguageManager.getText("NOTICE"), shadowOf(lastNotification()).getContentTitle());
        assertEquals("Revise la orden", shadowOf(lastNotification()).getContentText());
        assertEquals(pushEvent("{\"code\":\"0\",\"parameters\":[\"Revise la orden\"]}"), lastUrl());

        HashMap<String, String> extras = new HashMap<>();
        extras.put("alert", "Aviso");
        extras.put("body", "Datos nuevos");
        // With extras, "alert" becomes the title and the extras appear in the event; without them
        // the key is absent.
        dispatch("1", extras, "7");
        assertEquals("Aviso", shadowOf(lastNotification()).getContentTitle());
        assertEquals(pushEvent("{\"code\":\"1\",\"parameters\":[\"7\"],\"extras\":{\"alert\":\"Aviso\",\"body\":\"Datos nuevos\"}}"), lastUrl());

        // An unknown code still reaches the page unchanged.
        dispatch("42", null, "x");
        assertEquals(pushEvent("{\"code\":\"42\",\"parameters\":[\"x\"]}"), lastUrl());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(Path.getDataBasePath(context), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("CREATE TABLE Orders ([$PK] TEXT, Name TEXT)");
        // Key a'1 holds a quote, so DEL must match keys literally.
        db.execSQL("INSERT INTO Orders VALUES ('a''1', 'A'), ('b', 'B'), ('c', 'C')");
        db.close();
        // DEL takes the table name followed by the keys to delete; only row c remains.
        dispatch("DEL", null, "Orders", "a'1", "b");
        HashMap<String, String>[] rows = Global.getDatabaseManager().executeSelect("SELECT [$PK] FROM Orders");
        assertEquals(1, rows.length);
        assertEquals("c", rows[0].get("$PK"));

        // Inbox update without a session: the notice opens the app.
        dispatch("2", null, "Nuevo mensaje");
        // Without a token the notice opens the app through a broadcast to
        // NotificationClickReceiver.
        ShadowPendingIntent open = shadowOf(lastNotification().contentIntent);
        assertTrue(open.isBroadcastIntent());
        assertEquals(NotificationClickReceiver.class.getName(), open.getSavedIntent().getComponent().getClassName());

        // With a session: the notice opens the inbox and the newer messages are downloaded.
        JsonObject message = new JsonObject();
        message.addProperty("IdCategory", 3);
        message.addProperty("CategoryName", "Avisos");
        message.addProperty("CategoryColor", "FF8800");
        message.addProperty("Sender", "Oficina");
        message.addProperty("Subject", "Cambio de ruta");
        message.addProperty("Timestamp", "01/02/2024 10:00:00");
        long id = server.addInboxMessage(message);
        Global._Token = ServiceManager.getToken();
        dispatch("2", null, "Nuevo mensaje");
        open = shadowOf(lastNotification().contentIntent);
        assertTrue(open.isActivityIntent());
        assertEquals(InboxActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
        assertEquals(pushEvent("{\"code\":\"2\",\"parameters\":[\"Nuevo mensaje\"]}"), lastUrl());
        MessageWithCategoryItem[] items = new MessageWithCategoryItem[0];
        // The download runs off the main thread, so the store is polled for up to 500 × 10 ms.
        for (int i = 0; i < 500 && items.length == 0; i++) {
            Thread.sleep(10);
            items = MessagingManager.getMessages(0, 10);
        }
        assertEquals(1, items.length);
        assertEquals(id, items[0].getId());
        assertEquals("Cambio de ruta", items[0].getSubject());
        assertEquals("FF8800", items[0].getCategoryColor());
        // A freshly downloaded message is not marked downloaded until it is opened.
        assertFalse(items[0].isDownloaded());
    }

    // Log and database requests upload files and fire no event in the page.
    @Test
    public void internalCommandsUploadTheRequestedFiles() throws Exception {
        Global._Token = ServiceManager.getToken();
        // Internal commands must leave the page untouched; this is checked at the end.
        String urlBefore = lastUrl();

        AMPLogManager.info("Registro de prueba");
        File newest = AMPLogManager.getLogFilesFromNewerToOlder()[0];
        // Code 100 uploads the named log file under its own name.
        dispatch("100", null, newest.getName());
        assertNotNull(server.getUploads().get(newest.getName()));
        assertTrue(new String(server.getUploads().get(newest.getName()), StandardCharsets.UTF_8).contains("Registro de prueba"));

        // Code 101 runs the query and uploads the result as a temp_….s3db database holding
        // RESULT_TABLE; the local copy is removed after upload.
        dispatch("101", null, "SELECT 'O''Brien' AS Name");
        Map.Entry<String, byte[]> result = upload(".s3db");
        assertNotNull(result);
        assertFalse(context.getDatabasePath(result.getKey()).exists());
        File copy = File.createTempFile("result", ".s3db");
        Files.write(copy.toPath(), result.getValue());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT Name FROM RESULT_TABLE", null);
        assertTrue(cursor.moveToFirst());
        // The value is bound as it is: the quote is not doubled.
        assertEquals("O'Brien", cursor.getString(0));
        cursor.close();
        db.close();

        // A failing query uploads a .txt file with the SQLite error text instead, and that local
        // file is removed too.
        dispatch("101", null, "SELECT * FROM NoTable");
        Map.Entry<String, byte[]> error = upload(".txt");
        assertNotNull(error);
        assertTrue(new String(error.getValue(), StandardCharsets.UTF_8).contains("no such table"));
        assertFalse(context.getFileStreamPath(error.getKey()).exists());

        assertEquals(urlBefore, lastUrl());
    }

    // A query failing without a message still sends an error file.
    @Test
    public void databaseQueryErrorWithoutMessageSendsAnErrorFile() throws Exception {
        Global._Token = ServiceManager.getToken();
        DatabaseManager databaseManager = Global.getDatabaseManager();
        // The static manager is swapped by reflection and restored in finally, so the throwing
        // replacement does not outlive this test.
        ReflectionHelpers.setStaticField(Global.class, "mDatabaseManager", new DatabaseManager() {
            @Override
            public HashMap<String, String>[] executeSelect(String sql) {
                throw new IllegalStateException();
            }
        });
        try {
            dispatch("101", null, "SELECT 1");
        } finally {
            ReflectionHelpers.setStaticField(Global.class, "mDatabaseManager", databaseManager);
        }
        Map.Entry<String, byte[]> error = upload(".txt");
        assertNotNull(error);
        // An exception without a message gives an error file whose content is the text "null".
        assertEquals("null", new String(error.getValue(), StandardCharsets.UTF_8));
    }
}
