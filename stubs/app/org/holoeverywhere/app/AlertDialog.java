/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog: the app only builds dialogs
 * with its Builder, which here is the platform's.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
