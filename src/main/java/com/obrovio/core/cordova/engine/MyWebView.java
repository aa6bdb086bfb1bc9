package com.obrovio.core.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;

import com.obrovio.core.R;

import org.apache.cordova.engine.SystemWebView;

/**
 * WebView de la aplicación (creado por MyWebViewEngine, preferencia "webview" de config.xml).
 */
public class MyWebView extends SystemWebView {

    public MyWebView(Context context) {
        this(context, null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setId(R.id.webview);
    }

    /**
     * CordovaActivity.createViews da a la vista el id fijo 100; la aplicación busca su WebView por
     * R.id.webview (PGUtilPlugin).
     */
    @Override
    public void setId(int id) {
        super.setId(R.id.webview);
    }
}
