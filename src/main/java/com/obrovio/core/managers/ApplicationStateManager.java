package com.obrovio.core.managers;

import android.content.Context;

import com.obrovio.core.globals.Global;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

/**
 * Estado de la aplicación (página actual, pila de páginas y datos de la sesión) guardado en
 * ficheros fuera del Bundle, para restaurarlo si el sistema termina el proceso. Una finalización
 * normal (finish) lo marca como terminado y el siguiente arranque lo descarta.
 */
public class ApplicationStateManager {

    private static final String STATE_DIR = "ApplicationState";
    private static final String STATE_FILE = "state.json";
    private static final String FINISHED_FILE = "finished";

    /**
     * Serialized as JSON with these field names as keys. Renaming a field makes older saved files
     * restore it as null.
     */
    static class State {
        String currentUrl;
        ArrayList<String> pagesStack;
        Credentials credentials;
        SecurityToken token;
        ApplicationVersion app;
    }

    /**
     * Uses the internal files dir rather than Path, so it works before setAppDir.
     */
    private static File getStateDir(Context context) {
        return new File(context.getFilesDir(), STATE_DIR);
    }

    public static void init(Context context) {
        FilesUtil.createDirectory(getStateDir(context), false);
    }

    /**
     * Terminado si la última ejecución acabó con finish o no hay estado guardado.
     */
    public static boolean isFinished(Context context) {
        File dir = getStateDir(context);
        // A missing state file also counts as finished.
        return new File(dir, FINISHED_FILE).exists() || !new File(dir, STATE_FILE).exists();
    }

    public static void removeAll(Context context) throws IOException {
        FileUtils.deleteDirectory(getStateDir(context));
        init(context);
    }

    public static void save(Context context) {
        State state = new State();
        state.currentUrl = Global._CurrentUrl;
        // Stored as a plain list, bottom to top. restore rebuilds the Stack in the same order.
        state.pagesStack = Global._PagesStack != null ? new ArrayList<>(Global._PagesStack) : null;
        state.credentials = Global._Credentials;
        state.token = Global._Token;
        state.app = Global._App;
        try {
            // Recreates the directory in case it was removed.
            init(context);
            FilesUtil.saveTextFile(new File(getStateDir(context), STATE_FILE), JsonHelper.toJson(state));
            // Deleting the marker only after writing means a failed write leaves a finished run
            // finished. A save after finish revives the state.
            new File(getStateDir(context), FINISHED_FILE).delete();
            AMPLogManager.info("Estado - Guardado: " + state.currentUrl);
        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("Estado - Error al guardar", e));
        }
    }

    public static void restore(Context context) {
        File file = new File(getStateDir(context), STATE_FILE);
        if (!file.exists()) {
            return;
        }
        try {
            State state = JsonHelper.fromJson(FilesUtil.readTextFile(file), State.class);
            // A missing URL or an empty stack keeps the current globals. Credentials, token and
            // app are overwritten even with null.
            if (state.currentUrl != null) {
                Global._CurrentUrl = state.currentUrl;
            }
            if (state.pagesStack != null && !state.pagesStack.isEmpty()) {
                Global._PagesStack = new Stack<>();
                Global._PagesStack.addAll(state.pagesStack);
            }
            Global._Credentials = state.credentials;
            Global._Token = state.token;
            Global._App = state.app;
        } catch (Exception e) {
            // A parse failure assigns nothing, and the file stays for the next attempt.
            AMPLogManager.error(Global.getStackTraceLog("Estado - Error al restaurar", e));
        }
    }

    public static void finish(Context context) {
        try {
            init(context);
            // No error when the marker already exists.
            new File(getStateDir(context), FINISHED_FILE).createNewFile();
        } catch (IOException e) {
            AMPLogManager.error(Global.getStackTraceLog("Estado - Error al finalizar", e));
        }
    }
}
