package com.obrovio.core.cordova.engine;

import android.content.Context;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Motor de Cordova con MyWebView; CordovaWebViewImpl lo crea por reflexión a partir de la
 * preferencia "webview" de res/xml/config.xml.
 */
public class MyWebViewEngine extends SystemWebViewEngine {

    /**
     * The reflective creation looks up this (Context, CordovaPreferences) signature, so changing
     * it breaks engine creation.
     */
    public MyWebViewEngine(Context context, CordovaPreferences preferences) {
        super(new MyWebView(context), preferences);
    }
}
