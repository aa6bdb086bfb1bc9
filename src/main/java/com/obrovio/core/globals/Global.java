package com.obrovio.core.globals;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obrovio.core.activities.Common;
import com.obrovio.core.data.configuration.Configuration;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.FilesManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Process-wide state and helpers. The static fields live as long as the process.
 */
public final class Global {

    // Ficheros incluidos en los assets de la aplicación
    public static final String CONFIG_FILE = "Configuration.xml";
    public static final String LANGUAGES_DIR = "languages";
    public static final String LOGIN_URL = "file:///android_asset/www/login.html";
    public static final String APP_LIST_URL = "file:///android_asset/www/applist.html";

    /**
     * loadLanguages reads assets through this context, so it must be set first.
     */
    public static Context _Context;
    public static boolean FIRST_RUN = false;
    public static boolean DB_ENCRYPTED = false;
    public static boolean PUSH_NOTIFICATION_ENABLED = false;
    public static int ORIENTATION = -1;
    public static String APP_CODE;
    public static String[] _StaticEntities = new String[0];
    public static String _DefaultClient;
    public static boolean _WithAntiFilter = false;
    public static String _DeviceId;
    public static String BACKOFFICE_VERSION = "1.0";
    public static int UI_VERSION = 2;
    public static String USER_AGENT;
    public static int BatteryLevel = 0;

    public static String _CurrentUrl;
    public static Stack<String> _PagesStack = new Stack<>();
    public static Profile _Profile;

    public static Configuration _Config;
    public static Credentials _Credentials;
    public static SecurityToken _Token;
    public static ApplicationVersion _App;

    private static DatabaseManager mDatabaseManager;
    private static WebServiceManager mWebServiceManager;

    private Global() {
    }

    public static String getStackTrace(Exception ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static String getStackTraceLog(String message, Exception ex) {
        return message + "\n" + getStackTrace(ex);
    }

    /**
     * Lee el fichero XML de configuración de los assets.
     */
    public static void loadConfig(Context context) throws IOException {
        InputStream is = context.getAssets().open(CONFIG_FILE);
        try {
            Configuration config = new Configuration();
            config.loadData(is);
            // Assigned only after loadData succeeds, so a failed load leaves the previous
            // configuration in place.
            _Config = config;
        } finally {
            is.close();
        }
    }

    /**
     * Lee los ficheros de idioma (JSON) de la carpeta de idiomas de los assets.
     */
    public static void loadLanguages() {
        // A failure stops reading the remaining files, but the languages read so far are still
        // set.
        List<LanguageManager.Language> languages = new ArrayList<>();
        try {
            String[] files = _Context.getAssets().list(LANGUAGES_DIR);
            if (files != null) {
                for (String file : files) {
                    // list returns names relative to the folder, hence the path prefix.
                    InputStream is = _Context.getAssets().open(LANGUAGES_DIR + "/" + file);
                    try {
                        languages.add(JsonHelper.fromJson(IOUtil.streamToString(is), LanguageManager.Language.class));
                    } finally {
                        is.close();
                    }
                }
            }
        } catch (Exception ex) {
            AMPLogManager.error(getStackTraceLog("Error al cargar los idiomas", ex));
        }
        LanguageManager.setLanguages(languages);
    }

    /**
     * Mantiene el idioma guardado en el perfil o el de la configuración si está disponible; si no,
     * el idioma por defecto o el primero disponible.
     */
    public static void checkLanguage(Context context) {
        // Order of preference: the profile locale, the configuration language,
        // DEFAULT_LANGUAGE_ID, then the first loaded language. Stays null when no language was
        // loaded.
        LanguageManager.Language language = null;
        Profile profile = FilesManager.loadProfile();
        if (profile.getLocale() != null) {
            language = LanguageManager.findLanguage(profile.getLocale());
        }
        if (language == null && _Config != null && _Config.getConfigLanguage() != null) {
            language = LanguageManager.findLanguage(_Config.getConfigLanguage());
        }
        if (language == null) {
            // findLanguage takes a string id, so the default id is converted.
            language = LanguageManager.findLanguage(String.valueOf(LanguageManager.DEFAULT_LANGUAGE_ID));
        }
        if (language == null && !LanguageManager.getLanguages().isEmpty()) {
            language = LanguageManager.getLanguages().get(0);
        }
        LanguageManager.setLanguage(language);
    }

    @SuppressWarnings("deprecation")
    public static void configureLocale(Context context) {
        // With no language chosen, the locale is left as it is.
        if (LanguageManager.getCode() == null) {
            return;
        }
        Locale locale = new Locale(LanguageManager.getCode());
        // This changes the JVM default locale for the whole process, so it affects formatting as
        // well as resources.
        Locale.setDefault(locale);
        // Copies the current configuration so that only the locale changes.
        android.content.res.Configuration config = new android.content.res.Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Created lazily and once per process. This overload does not open the database.
     */
    public static synchronized DatabaseManager getDatabaseManager() {
        if (mDatabaseManager == null) {
            mDatabaseManager = new DatabaseManager();
        }
        return mDatabaseManager;
    }

    /**
     * Abre la base de datos si este proceso aún no lo ha hecho (p. ej. desde un worker).
     */
    public static synchronized DatabaseManager getDatabaseManager(Context context) {
        // initDB runs only when this call creates the manager. An instance made first by the
        // no-argument overload is returned as it is.
        if (mDatabaseManager == null) {
            mDatabaseManager = new DatabaseManager();
            mDatabaseManager.initDB(context);
        }
        return mDatabaseManager;
    }

    public static synchronized WebServiceManager getWebServiceManager() {
        if (mWebServiceManager == null) {
            mWebServiceManager = new WebServiceManager();
        }
        return mWebServiceManager;
    }

    public static void setUiVersion(int uiVersion) {
        UI_VERSION = uiVersion;
    }

    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "" if the package's own info cannot be found.
            return "";
        }
    }

    public static String getLoginUrl() {
        return LOGIN_URL;
    }

    public static String getAppListUrl() {
        return APP_LIST_URL;
    }

    public static String getClientDir() {
        return Path.getDataDir() + "Client/";
    }

    public static void deleteTemporaryDir() {
        FilesUtil.deleteDirectory(Path.getTemporaryDir());
    }

    /**
     * Reinicia los datos de la sesión (al volver a la página de login).
     */
    public static void initGlobals() {
        // Clears only the session. The profile and navigation state stay until deleteGlobals.
        _Credentials = null;
        _Token = null;
        _App = null;
    }

    /**
     * Borra los datos de la sesión y de navegación al finalizar la aplicación.
     */
    public static void deleteGlobals() {
        initGlobals();
        _CurrentUrl = null;
        // A new stack rather than clear(), so anyone holding the old stack keeps its contents.
        _PagesStack = new Stack<>();
        _Profile = null;
    }

    /**
     * Al volver a la página de login o a la lista de aplicaciones se sale de la aplicación actual.
     */
    public static void checkAppUrl(Context context, String url) {
        // Requires exact string equality, so a URL with a query or fragment does not match. url
        // must not be null.
        if (url.equals(getLoginUrl()) || url.equals(getAppListUrl())) {
            _App = null;
        }
    }

    public static boolean checkIfProcessIsRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Matches only a process whose name is exactly the package name.
                if (process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ejecuta el script en la página actual (lo recibe AmplusActivity).
     */
    public static void executeJs(Context context, String js) {
        Intent intent = new Intent(Common.Actions.ACTION_EXECUTE_JS);
        intent.putExtra(Common.Extras.EXTRA_JS, js);
        // A local broadcast is delivered only inside this process. If no receiver is registered,
        // nothing runs.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Compara versiones numéricas separadas por puntos: true si version >= reference.
     */
    public static boolean isNewerVersionOrEqual(String version, String reference) {
        // Missing parts count as 0, so "1.2" against "1.2.0" gives true. Parts compare as numbers,
        // so "1.10" is newer than "1.9". An empty or non-numeric part throws
        // NumberFormatException.
        String[] v = version.split("\\.");
        String[] r = reference.split("\\.");
        for (int i = 0; i < Math.max(v.length, r.length); i++) {
            int a = i < v.length ? Integer.parseInt(v[i].trim()) : 0;
            int b = i < r.length ? Integer.parseInt(r[i].trim()) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return true;
    }

    public static void logPermission(String[] permissions, int[] grantResults) {
        // Stops at the shorter array, so arrays of different lengths do not throw.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            AMPLogManager.info(String.format("Permiso - %s - %b", permissions[i],
                    grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }
    }
}
