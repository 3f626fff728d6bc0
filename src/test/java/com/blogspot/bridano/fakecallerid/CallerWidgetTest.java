/*
 * Tests the home-screen widget against the saved form. A tap on its image toggles the scheduled
 * call, flipping pref_key_set_caller_scheduled, adding or removing the alarm and swapping the icon
 * between widget_stop and ic_launcher. A clickEvent broadcast with showToast false toggles the
 * same way without a toast, and a periodic update keeps the scheduled icon. The shadow below sends
 * provider-wide updates to each widget id so getViewFor shows them.
 */
package com.blogspot.bridano.fakecallerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.smartools.fakecallerid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The home-screen widget toggles the call saved in the form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallerWidgetTest.ShadowHomeScreen.class)
public class CallerWidgetTest {

    /** Does the home screen's part of an update by provider, which Robolectric leaves out. */
    @Implements(AppWidgetManager.class)
    public static class ShadowHomeScreen extends ShadowAppWidgetManager {

        /**
         * Resolves the provider to its bound ids and applies the views to each, since getViewFor
         * looks views up per id.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Idles so the click's broadcast and the resulting update run, then looks the view up again
     * because an update can replace the widget's views.
     */
    private ImageView tap(int widgetId) {
        widgets.getViewFor(widgetId).findViewById(R.id.widget_ImageView).performClick();
        shadowMainLooper().idle();
        return (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_ImageView);
    }

    /**
     * The icon is identified by the resource id its shadow drawable was created from, not by
     * comparing drawables.
     */
    private static int icon(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aTapTogglesTheSavedCall() {
        preferences.edit().putString("pref_key_set_caller_name", "Bob").putInt("pref_key_set_countdown_time", 30)
                .putInt("pref_key_set_caller_screen", 1).commit();
        // createWidget binds a widget of this provider and layout and returns its id; the saved
        // name, countdown 30 and screen 1 give the toggle a call to schedule.
        int widgetId = widgets.createWidget(CallerWidget.class, R.layout.widget);

        ImageView image = tap(widgetId);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(preferences.getBoolean("pref_key_set_caller_scheduled", false));
        assertEquals(R.drawable.widget_stop, icon(image));

        // Rebuilds the views from the last RemoteViews pushed, so the second tap acts on what the
        // provider sent rather than on the old view objects.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        image = tap(widgetId);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(preferences.getBoolean("pref_key_set_caller_scheduled", true));
        assertEquals(R.drawable.ic_launcher, icon(image));

        // The third toggle arrives by broadcast: it schedules again, and the toast count must stay
        // where it was because showToast is false.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(app, CallerWidget.class).setAction("clickEvent").putExtra("showToast", false));
        shadowMainLooper().idle();
        assertTrue(preferences.getBoolean("pref_key_set_caller_scheduled", false));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The views kept after the system's periodic update show the scheduled call's icon.
        app.sendBroadcast(new Intent(app, CallerWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // The update runs before the rebuild so the rebuilt view reflects the views the update
        // pushed.
        shadowMainLooper().idle();
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(widgetId);
        assertEquals(R.drawable.widget_stop,
                icon((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_ImageView)));
    }
}
