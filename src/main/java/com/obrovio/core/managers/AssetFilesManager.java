package com.obrovio.core.managers;

import android.app.Activity;
import android.content.res.AssetManager;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copia los ficheros web incluidos en la aplicación (assets/www) al directorio de la aplicación y
 * avisa en el hilo principal al terminar.
 */
public class AssetFilesManager {

    public static final String ASSETS_DIR = "www";

    public interface OnInitListener {
        void onInit();
    }

    private static AssetFilesManager mInstance;

    private Activity mActivity;

    private AssetFilesManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Always keeps the latest activity so copying and the callback use a live one.
     */
    public static synchronized AssetFilesManager getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new AssetFilesManager(activity);
        }
        mInstance.mActivity = activity;
        return mInstance;
    }

    /**
     * Copies on the calling thread. The listener is called on the UI thread even when copying
     * failed.
     */
    public void init(final OnInitListener listener) {
        try {
            // Destination is <appDir>www, so setAppDir must have run.
            copyAssets(mActivity.getAssets(), ASSETS_DIR, new File(Path.getAppDir(), ASSETS_DIR));
        } catch (Exception e) {
            AMPLogManager.error(Global.getStackTraceLog("Error al copiar los ficheros de la aplicación", e));
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onInit();
            }
        });
    }

    private static void copyAssets(AssetManager assets, String assetPath, File destination) throws IOException {
        // list gives no children for a file, which is the file/directory test. An empty asset
        // directory goes to the file branch.
        String[] children = assets.list(assetPath);
        if (children != null && children.length > 0) {
            FilesUtil.createDirectory(destination, false);
            for (String child : children) {
                copyAssets(assets, assetPath + "/" + child, new File(destination, child));
            }
        } else {
            InputStream is = assets.open(assetPath);
            try {
                FilesUtil.saveFile(destination, is);
            } finally {
                is.close();
            }
        }
    }
}
