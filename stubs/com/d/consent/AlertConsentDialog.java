package com.d.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Stand-in for the consent library: a dialog that asks the user to accept the privacy policy at
 * a link, which it can open. An acceptance is remembered and the dialog is not shown after it.
 */
public class AlertConsentDialog {

    private final Activity activity;
    private String link;

    public AlertConsentDialog(Activity activity) {
        this.activity = activity;
    }

    public AlertConsentDialog setLink(String link) {
        this.link = link;
        return this;
    }

    public void showDialog() {
        final SharedPreferences preferences = activity.getSharedPreferences("consent", Context.MODE_PRIVATE);
        if (preferences.getBoolean("accepted", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Privacy policy")
                .setMessage("Please read and accept the privacy policy of this app.")
                .setNeutralButton("Read", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                    }
                })
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("accepted", true).apply();
                    }
                })
                .show();
    }
}
