package com.lanredex.module.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The SDK's message dialog: init(context).task(message) shows the message until the player
 * dismisses it.
 */
public class GMDialog {

    private final Context mContext;

    private GMDialog(Context context) {
        mContext = context;
    }

    public static GMDialog init(Context context) {
        return new GMDialog(context);
    }

    public void task(String message) {
        // The context needs a window token, as an Activity has; show() throws with an application
        // context.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
