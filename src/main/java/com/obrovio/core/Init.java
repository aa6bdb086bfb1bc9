/*
 * Bootstraps the app at startup by reading the settings file, validating it and copying its values
 * into static state held in Global, Path, PushManager, LanguageManager and the two Configuration
 * classes. initialize is the main entry point. It checks an SDK-dependent permission, then loads
 * and validates the settings. It then reads preferences, opens the database, starts the
 * application state manager and loads config and languages. Finally it creates the notification
 * channels whether or not that setup ran. run is called separately with an Activity to apply
 * version changes and copy asset files, switching to AmplusActivity once copying finishes.
 * Settings errors are reported through a dialog whose dismissal finishes the activity.
 */
package com.obrovio.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.AppSettings;
import com.obrovio.core.globals.Crashlytics;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.AppSettingsManager;
import com.obrovio.core.managers.ApplicationStateManager;
import com.obrovio.core.managers.AssetFilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.VersionManager;
import com.obrovio.core.push.PushManager;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.NotificationHelper;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;
import com.obrovio.data.Configuration;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Init {
    /**
     * Holds the handler of the latest alert and is replaced on each showAlertDialog call;
     * Handler() binds to the calling thread's Looper, so that thread must have one.
     */
    static Handler mHandler;

    /**
     * Returns true only when the settings load and pass checkSettings. On a validation failure
     * nothing has been written to the globals yet, but a failure inside the setters is caught by
     * the outer handler and may leave earlier values already set.
     */
    public static boolean loadSettings(final Context context) {
        try {
            AppSettings appSettings = AppSettingsManager.getInstance(context).load();
            try {
                // Validation errors get their own handler so the dialog shows the specific rule
                // that failed rather than the generic read-error text.
                checkSettings(appSettings);
            } catch (Exception e) {
                AMPLogManager.error(e.getMessage());
                showAlertDialog(context, "Error de configuración", e.getMessage(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Se cierra la actividad en caso de error de configuración
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
                return false;
            }
            // The setters below copy each setting into static state; setRootDirectoryName must run
            // before initDB, which creates the directory returned by Path.getAppDir().
            setContext(context);
            setRootDirectoryName(context, appSettings.getDirectoryName(), appSettings.isInDataDir());
            setDbEncrypted(appSettings.isDbEncrypted());
            setOrientation(appSettings.getOrientation());
            setAppCode(appSettings.getAppCode());
            setPushSenderId(appSettings.getPushSenderId());
            setNonDeleteEntities(appSettings.getNonDeleteEntities());
            setDefaultClient(appSettings.getDefaultClient());
            setUseDatetimeOffset(appSettings.isUseDatetimeOffset());
            setUseDatetimeOffsetGet(appSettings.isUseDatetimeOffsetGet());
            setUiVersion(appSettings.getUiVersion());
            setDefaultLanguageId(appSettings.getDefaultLanguageId());
            setWithAntiFilter(appSettings.isWithAntiFilter());
            // The device id comes from the device rather than the settings file, and setDeviceId
            // also tags crash reports with it.
            setDeviceId(DeviceUtil.getDeviceID(context));
            setConnectionParams(appSettings.getConnectionParams());
            return true;

        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("Ocurrió un error al leer el fichero de configuración inicial", e));
            showAlertDialog(context, "Error de configuración", "Ocurrió un error al leer el fichero de configuración inicial", new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Se cierra la actividad en caso de error de configuración
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            });
        }
        return false;
    }

    /**
     * Any IOException from loading the config or languages propagates to the caller; the language
     * check and locale setup run after loadLanguages so they see the loaded list.
     */
    public static void loadResources(final Context context) throws IOException {
        Global.loadConfig(context);
        Global.loadLanguages();
        // Comprobamos si el idioma establecido por defecto en la configuración está disponible
        // en la lista de idiomas disponibles. Si no se selecciona un idioma disponible.
        Global.checkLanguage(context);
        // Se configura el idioma seleccionado en esta ocasión
        Global.configureLocale(context);
    }

    /**
     * Version changes use the application context, while asset copying keeps the Activity because
     * its completion callback starts AmplusActivity and finishes this one.
     */
    public static void run(Activity context) {
        // Primero se configura la versión actual tanto en código como en base de datos
        configureVersion(context.getApplicationContext());
        copyAssetFiles(context);
    }

    public static void initialize(Context context) {
        // The && short-circuits, so settings are not read when the permission is missing, and
        // preferences, database, state manager and resources are all skipped if either check
        // fails.
        if (hasPermissions(context) && loadSettings(context)) {
            loadPreferences(context);
            initDB(context);
            ApplicationStateManager.init(context);
            try {
                // An IOException here is only logged, so initialization continues without config
                // or languages.
                loadResources(context);
            } catch (IOException e) {
                AMPLogManager.error(e.getMessage());
            }
        }
        // The log line and notification channels run regardless of whether the setup above
        // happened.
        AMPLogManager.info("Inicialización del proceso");
        NotificationHelper.createMessagingNotificationChannel(context);
        NotificationHelper.createTrackingNotificationChannel(context);
        NotificationHelper.createRecordingNotificationChannel(context);
        NotificationHelper.createSyncNotificationChannel(context);
    }

    /**
     * Only one permission is checked, chosen by SDK level. Below KitKat it is external storage
     * writing. From KitKat up to, but not including, Q it is phone state reading. From Q on
     * nothing is checked and the result is true.
     */
    private static boolean hasPermissions(Context context) {
        // Se comprueban los permisos hasta aquí necesarios según versión del SDK
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            hasPermissions = hasPermissions && PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            hasPermissions = hasPermissions && PermissionHelper.hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }

        return hasPermissions;
    }

    /**
     * Throws on the first failing rule, so the message names only one problem at a time; the
     * orientation bounds are inclusive, so -1 and 14 pass while -2 and 15 fail.
     */
    private static void checkSettings(AppSettings settings) throws Exception {
        if (settings.getDirectoryName() == null || settings.getDirectoryName().length() == 0) {
            throw new Exception("El parámetro directoryName no puede estar vacío.");
        }

        if (settings.getOrientation() < -1 || settings.getOrientation() > 14) {
            throw new Exception("El parámetro orientation ha de tener un valor entre -1 y 14");
        }

        if (settings.getAppCode() == null || settings.getAppCode().length() == 0) {
            throw new Exception("El parámetro appCode no puede estar vacío.");
        }

        if (settings.getPushSenderId() == null || settings.getPushSenderId().length() == 0) {
            throw new Exception("El parámetro pushSenderId no puede estar vacío.");
        }
    }

    /**
     * The dialog is built in a posted Runnable, so it appears only after the caller returns and on
     * the calling thread's looper; loadSettings has already returned false by the time it shows.
     */
    private static void showAlertDialog(final Context context, final String title, final String message, final DialogInterface.OnDismissListener dismissListener) {
        mHandler = new Handler();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialogBuilder = UIHelper.createDialog(context);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(message);
                dialogBuilder.setCancelable(true);
                dialogBuilder.setOnDismissListener(dismissListener);
                dialogBuilder.create().show();
            }
        });
    }

    private static void initDB(final Context context) {
        // The native library is loaded first, and the app directory set earlier by loadSettings is
        // created before the database manager's initDB runs.
        System.loadLibrary("sqliteX");

        FilesUtil.createDirectory(Path.getAppDir(), false);
        Global.getDatabaseManager().initDB(context);
    }

    private static void configureVersion(Context context) {
        VersionManager.loadVersionCodes(context);
        VersionManager.makeChanges(context);

        // Database changes are skipped on a first run; clearing the static flag means a later call
        // in the same process does apply them.
        if (!Global.FIRST_RUN) {
            VersionManager.makeDatabaseChanges(context);
        } else {
            Global.FIRST_RUN = false;
        }
    }

    private static void copyAssetFiles(final Activity activity) {
        // The launching activity stays open until asset copying reports completion; onInit then
        // starts AmplusActivity and finishes it.
        AssetFilesManager.getInstance(activity).init(new AssetFilesManager.OnInitListener() {
            @Override
            public void onInit() {
                Intent intentApp = new Intent(activity, AmplusActivity.class);
                activity.startActivity(intentApp);
                activity.finish();
            }
        });
    }

    private static void setContext(Context context) {
        Global._Context = context;
    }

    private static void setRootDirectoryName(Context context, String directoryName, boolean inDataDir) {
        Path.setAppDir(context, directoryName, inDataDir);
    }

    private static void setDbEncrypted(boolean dbEncrypted) {
        Global.DB_ENCRYPTED = dbEncrypted;
    }

    private static void setPushNotificationEnabled(boolean enabled) {
        Global.PUSH_NOTIFICATION_ENABLED = enabled;
    }

    private static void setOrientation(int orientation) {
        Global.ORIENTATION = orientation;
    }

    private static void setAppCode(String appCode) {
        Global.APP_CODE = appCode;
    }

    private static void setNonDeleteEntities(String[] nonDeleteEntities) {
        // A null list becomes an empty array, so readers of _StaticEntities can iterate without a
        // null check.
        Global._StaticEntities = (nonDeleteEntities != null) ? nonDeleteEntities : new String[0];
    }

    private static void setPushSenderId(String senderId) {
        PushManager.SENDER_ID = senderId;
    }

    private static void setDefaultClient(String defaultClient) {
        Global._DefaultClient = defaultClient;
    }

    private static void setUseDatetimeOffset(boolean isEnabled) {
        Configuration.setUseDatetimeOffset(isEnabled);
    }

    private static void setUseDatetimeOffsetGet(boolean isEnabled) {
        Configuration.setUseDatetimeOffsetGet(isEnabled);
    }

    private static void setWithAntiFilter(boolean withAntiFilter) {
        Global._WithAntiFilter = withAntiFilter;
    }

    private static void setDeviceId(String deviceId) {
        Global._DeviceId = deviceId;
        // A failure to tag crash reports is only logged as a warning, so it does not abort
        // settings loading.
        try {
            Crashlytics.setCustomKey("DeviceId", deviceId);
        } catch (Exception ex) {
            AMPLogManager.warn("Crashlytics - setDeviceId: " + ex.getMessage());
        }
    }

    private static void setUiVersion(int uiVersion) {
        // Values outside 1..2 fall back to 2; for example, 0 or 3 become 2 while 1 stays 1.
        uiVersion = (uiVersion < 1 || uiVersion > 2) ? 2 : uiVersion;
        Global.setUiVersion(uiVersion);
    }

    private static void setDefaultLanguageId(long defaultLanguageId) {
        LanguageManager.DEFAULT_LANGUAGE_ID = defaultLanguageId;
    }

    private static void setConnectionParams(AppSettings.ConnectionParams connectionParams) {
        // When no connection params are given, the webservice Configuration keeps whatever
        // timeouts and certificate setting it already had.
        if (connectionParams != null) {
            com.obrovio.webservice.Configuration.setConnectionTimeout(connectionParams.getConnectionTimeout());
            com.obrovio.webservice.Configuration.setReadTimeout(connectionParams.getReadTimeout());
            com.obrovio.webservice.Configuration.setTrustAllCerts(connectionParams.isTrustAllCerts());
        }
    }

    private static void moveAppDir(Context context) {
        boolean inDataDir = AppSettingsManager.getInstance(context).getSettings().isInDataDir();

        File dataDirOld;
        if (inDataDir) {
            dataDirOld = new File(FilesUtil.getExternalPath(), Path.getAppDirName() + "/Data");
        } else {
            dataDirOld = new File(context.getExternalFilesDir(null), "Data");
        }

        if (dataDirOld.exists()) {
            try {
                File newDir = new File(Path.getDataDir());
                FilesUtil.deleteDirectory(newDir);
                FileUtils.moveDirectory(dataDirOld, newDir);
                dataDirOld.getParentFile().delete();
                AMPLogManager.info("Cambio de directorio - Origen: " + dataDirOld.getPath() + " Destino: " + newDir.getPath());
            } catch (Exception ex) {
                AMPLogManager.error("Cambio de directorio - Error: " + ex.getMessage());
            }
        }
    }

    private static void loadPreferences(Context context) {
        // Falls back to "1.0" when the preference has never been stored.
        Global.BACKOFFICE_VERSION = PreferencesManager.getStringPreference(context, "backofficeVersion", "1.0");
    }
}
