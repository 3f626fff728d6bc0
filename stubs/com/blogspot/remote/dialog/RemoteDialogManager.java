package com.blogspot.remote.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Stand-in for the remote dialog library. loadConfig fetches the dialog's config, JSON with a
 * "title" and a "message", off the main thread and keeps the last good copy; showDialog shows
 * the kept copy.
 */
public class RemoteDialogManager {

    private static final String PREFERENCES = "remote_dialog";

    /**
     * @param debug true to log why a config could not be loaded
     */
    public static void loadConfig(Context context, final String url, final boolean debug) {
        final SharedPreferences preferences =
                context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                    preferences.edit().putString("title", config.getString("title"))
                            .putString("message", config.getString("message")).commit();
                } catch (Exception e) {
                    if (debug) {
                        Log.w("RemoteDialogManager", "No config from " + url, e);
                    }
                }
            }
        }).start();
    }

    public static void showDialog(Activity activity, FragmentManager fragmentManager) {
        SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (fragmentManager != null && preferences.contains("title")) {
            Bundle arguments = new Bundle();
            arguments.putString("title", preferences.getString("title", ""));
            arguments.putString("message", preferences.getString("message", ""));
            RemoteDialogFragment dialog = new RemoteDialogFragment();
            dialog.setArguments(arguments);
            dialog.show(fragmentManager, "remote_dialog");
        }
    }

    public static class RemoteDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
