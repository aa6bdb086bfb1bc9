package com.obrovio.core.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class UIHelper {

    public static AlertDialog.Builder createDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog createConfirmDialog(Context context, String title, String message,
                                                  String positiveText, DialogInterface.OnClickListener positiveListener,
                                                  String negativeText, DialogInterface.OnClickListener negativeListener) {
        // Back and outside touches do not dismiss this dialog; only the two buttons close it.
        return createDialog(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .create();
    }
}
