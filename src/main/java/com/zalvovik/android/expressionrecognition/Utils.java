package com.zalvovik.android.expressionrecognition;

import android.app.AlertDialog;

public class Utils {

    //shows a message box with an OK button that closes it
    public static void ShowMessageBox(AlertDialog.Builder b, String title, String message) {
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton("OK", null);
        b.show();
    }
}
