/*
 * Builds a title-less, transparent-background dialog that shows the progress layout as a loading
 * spinner; callers show and dismiss it.
 */
package com.fenlania.internal.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.fenlania.R;

/**
 * Utility for any dialogs.
 */

public final class DialogUtil {
    private DialogUtil() {
    }

    public static Dialog initLoadingSpinner(Context context) {
        Dialog pd = new Dialog(context, android.R.style.Theme_Black);
        View view = View.inflate(context, R.layout.progress_dialog, null);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests once content has been added.
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (pd.getWindow() != null) {
            pd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        pd.setContentView(view);

        return pd;
    }

}
