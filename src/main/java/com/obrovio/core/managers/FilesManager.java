package com.obrovio.core.managers;

import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.Profile;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.serializer.JsonHelper;

import java.io.File;
import java.io.IOException;

/**
 * Ficheros propios de la aplicación en el directorio de datos.
 */
public class FilesManager {

    private static final String PROFILE_FILE = "profile.json";

    /**
     * Perfil guardado; uno nuevo si no existe o no se puede leer.
     */
    public static Profile loadProfile() {
        Profile profile = null;
        // Without an application directory nothing is read and a new Profile is returned.
        if (Path.getAppDir() != null) {
            File file = new File(Path.getDataDir(), PROFILE_FILE);
            if (file.exists()) {
                try {
                    // A file that cannot be read or parsed is only logged, and the caller still
                    // gets a fresh Profile.
                    profile = JsonHelper.fromJson(FilesUtil.readTextFile(file), Profile.class);
                } catch (Exception e) {
                    AMPLogManager.warn("Perfil - " + e.getMessage());
                }
            }
        }
        return profile != null ? profile : new Profile();
    }

    public static void saveProfile(Profile profile) throws IOException {
        // The data directory may not exist yet on the first save.
        FilesUtil.createDirectory(Path.getDataDir(), false);
        FilesUtil.saveTextFile(new File(Path.getDataDir(), PROFILE_FILE), JsonHelper.toJson(profile));
    }

    /**
     * Copia el fichero al directorio temporal con un nombre nuevo y único (createTempFile), y
     * devuelve la ruta de la copia.
     */
    public static String copyFileToTemp(String sourcePath) throws IOException {
        File tempDir = new File(Path.getTemporaryDir());
        FilesUtil.createDirectory(tempDir, false);
        String extension = FilesUtil.getFileExtension(sourcePath);
        // The "_copy" suffix keeps the prefix at least three characters long, which createTempFile
        // requires. A null suffix makes createTempFile use ".tmp". Example: "photo.jpg" gives
        // "photo_copy" plus a generated number plus ".jpg".
        File copy = File.createTempFile(FilesUtil.getFileNameWithoutExtension(sourcePath) + "_copy",
                extension.isEmpty() ? null : "." + extension, tempDir);
        if (!FilesUtil.copyFile(new File(sourcePath), copy)) {
            // createTempFile has already made an empty file, so it is removed when the copy fails.
            copy.delete();
            throw new IOException("No se puede copiar " + sourcePath);
        }
        return copy.getPath();
    }
}
