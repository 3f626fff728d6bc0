/*
 * Home-screen widget whose tap switches the fake call between scheduled and cancelled. A tap sends
 * the "clickEvent" broadcast built by clickIntent. onReceive passes it to
 * ConfigCallActivity.toggleScheduledCall and then redraws the icon from the
 * "pref_key_set_caller_scheduled" flag in default shared preferences. That flag is the only state
 * shared with the activity, so the icon is redrawn only after the toggle has committed it.
 * onUpdate attaches the tap action to each widget instance.
 */
package com.blogspot.bridano.fakecallerid;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.smartools.fakecallerid.R;

public class CallerWidget extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
        ComponentName watchWidget;

        // Any other action skips the toggle but still reaches the icon refresh below.
        if (intent.getAction().equals("clickEvent")) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // A sender can pass "showToast" false to suppress the confirmation; missing extras
                // or a missing key both mean true.
                ConfigCallActivity.toggleScheduledCall(context, extras.getBoolean("showToast", true));
            } else {
                ConfigCallActivity.toggleScheduledCall(context, true);
            }

            watchWidget = new ComponentName(context, CallerWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Pushes the bare layout to all instances first; updateWidgetIcon then replaces it
            // with the icon for the new state.
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);
        }
        else if (intent.getAction().compareTo("CustomWidgetUpdate") == 0) {
            //do nothing
        }

        // Runs for every action, so any broadcast reaching this provider, "CustomWidgetUpdate"
        // included, redraws the icon from the flag.
        updateWidgetIcon(context);

        // The base class then dispatches standard widget actions, such as updates, to onUpdate.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] widgetIds)
    {
        for (int widgetId : widgetIds) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            PendingIntent pendingIntent = clickIntent(context);

            remoteViews.setOnClickPendingIntent(R.id.widget_ImageView,
                    pendingIntent);
            widgetManager.updateAppWidget(widgetId, remoteViews);
            // After the plain views, so the icon of the current state is the one kept.
            updateWidgetIcon(context);
        }

        super.onUpdate(context, widgetManager, widgetIds);
    }

    /**
     * The tap action: a "clickEvent" broadcast to this provider.
     */
    private static PendingIntent clickIntent(Context context)
    {
        Intent intent = new Intent(context, CallerWidget.class);
        intent.setAction("clickEvent");
        // Request code 0 and no flags, so every widget instance gets a PendingIntent for the same
        // intent.
        return PendingIntent.getBroadcast(context, 0,
                intent, 0);
    }

    private void updateWidgetIcon(Context context)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing flag reads as not scheduled, which shows the launcher icon.
        if (preferences.getBoolean("pref_key_set_caller_scheduled", false))
        {
            remoteViews.setImageViewResource(R.id.widget_ImageView, R.drawable.widget_stop);
        }
        else
        {
            remoteViews.setImageViewResource(R.id.widget_ImageView, R.drawable.ic_launcher);
        }
        // These views replace the ones the home screen keeps, so they carry the tap action too.
        remoteViews.setOnClickPendingIntent(R.id.widget_ImageView, clickIntent(context));
        ComponentName componentName = new ComponentName(context, CallerWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        // Applies to every instance of this provider at once, not to a single widget id.
        manager.updateAppWidget(componentName, remoteViews);
    }
}
