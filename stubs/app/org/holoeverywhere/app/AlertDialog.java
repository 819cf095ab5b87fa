/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog: the platform AlertDialog. The
 * app only builds dialogs with the Builder, which is the platform's.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
