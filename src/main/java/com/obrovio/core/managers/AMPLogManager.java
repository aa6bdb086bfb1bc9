package com.obrovio.core.managers;

import android.content.Context;
import android.util.Log;

import com.obrovio.core.globals.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * Registro de la aplicación: logcat y un fichero por día en Path.getLogsDir().
 */
public final class AMPLogManager {

    private static final String TAG = "AMPLog";

    private AMPLogManager() {
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
        write("INFO", message);
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
        write("WARN", message);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
        write("ERROR", message);
    }

    public static void trace(String message) {
        Log.v(TAG, String.valueOf(message));
        write("TRACE", message);
    }

    /**
     * Ficheros de log ordenados del más reciente al más antiguo (el nombre es la fecha).
     */
    public static File[] getLogFilesFromNewerToOlder() {
        // Before setAppDir, or while the logs dir does not exist, this gives an empty array and
        // never null.
        File[] files = Path.getAppDir() != null ? new File(Path.getLogsDir()).listFiles() : null;
        if (files == null) {
            return new File[0];
        }
        // Names are yyyyMMdd.log, with the year first. Reverse path order is therefore newest day
        // first.
        Arrays.sort(files, Collections.reverseOrder());
        return files;
    }

    /**
     * Envía los ficheros al back office, cada uno con su nombre.
     */
    public static void sendLogFiles(Context context, File[] files) throws Exception {
        // The first failed read or upload throws and stops the loop. Files before it are already
        // sent.
        for (File file : files) {
            ServiceManager.uploadFile(file.getName(), FileUtils.readFileToByteArray(file));
        }
    }

    /**
     * Synchronized so lines from different threads do not interleave in the file. Before setAppDir
     * the line goes only to logcat.
     */
    private static synchronized void write(String level, String message) {
        if (Path.getAppDir() == null) {
            return;
        }
        Date now = new Date();
        File dir = new File(Path.getLogsDir());
        // One file per calendar day of the device clock.
        File file = new File(dir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try {
            dir.mkdirs();
            // Opened in append mode, so each line is added to the day's file.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                writer.write(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(now)
                        + " " + level + " " + message + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // Reported through Log directly. Calling error() here would recurse into write.
            Log.e(TAG, "No se pudo escribir el log: " + e.getMessage());
        }
    }
}
