package com.obrovio.core.cordova.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.obrovio.core.R;

import org.apache.cordova.engine.SystemWebView;

/**
 * WebView de la aplicación (creado por MyWebViewEngine, preferencia "webview" de config.xml).
 */
public class MyWebView extends SystemWebView {

    private OnKeyListener keyListener;

    public MyWebView(Context context) {
        this(context, null);
    }

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Goes through the override below, so the id is R.id.webview from construction on.
        setId(R.id.webview);
    }

    /**
     * CordovaActivity.createViews da a la vista el id fijo 100; la aplicación busca su WebView por
     * R.id.webview (PGUtilPlugin).
     */
    @Override
    public void setId(int id) {
        // The argument is ignored, so every setId call ends as R.id.webview.
        super.setId(R.id.webview);
    }

    /**
     * Kept here rather than in View, whose dispatchKeyEvent would offer the key a second time.
     */
    @Override
    public void setOnKeyListener(OnKeyListener l) {
        // Not passed on to View, so View's own dispatch never calls it. Only dispatchKeyEvent
        // below does.
        keyListener = l;
    }

    /**
     * SystemWebView answers the back key through Cordova before View.dispatchKeyEvent reaches a
     * key listener, so the listener that AmplusActivity sets is offered the key first.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the listener consumes reaches neither Cordova nor the WebView. Otherwise normal
        // dispatch continues.
        if (keyListener != null && keyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
