/*
 * Drives ConfigCallActivity from the real launcher intent: restoring the form from saved
 * preferences, scheduling and cancelling through the button and the menu, refusing an empty
 * countdown, saving on stop, keeping the screen spinner and the pager in step, falling back to
 * KitKat before Lollipop, carrying settings picked in ConfigCallSettingsActivity into the call
 * extras, the menu's outgoing intents, and the consent and remote dialogs. All tests share the
 * default SharedPreferences and the shadow AlarmManager through the fields below, and each starts
 * the activity with launch.
 */
package com.blogspot.bridano.fakecallerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.blogspot.bridano.answeringscreenkitkat.InCallActivity;
import com.smartools.fakecallerid.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;

/**
 * The form's jobs, through ConfigCallActivity as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigCallActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /**
     * Checks the launcher intent resolves to ConfigCallActivity before building it, so a manifest
     * that names another launcher fails here; setup takes the activity through create, start and
     * resume to visible.
     */
    private ActivityController<ConfigCallActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ConfigCallActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(ConfigCallActivity.class, launch).setup();
    }

    /**
     * Reads a TextView's text as a String so assertEquals compares content rather than
     * CharSequence instances.
     */
    private static String text(ConfigCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Unit is the spinner_time position and screen the pager page, 0 for Lollipop and 1 for
     * KitKat; idling lets the pager's change listener move the screen spinner along.
     */
    private static void fill(ConfigCallActivity activity, String countdown, int unit, int screen) {
        ((EditText) activity.findViewById(R.id.edit_text_caller_id)).setText("555-0100");
        ((EditText) activity.findViewById(R.id.edit_text_caller_name)).setText("Bob");
        ((EditText) activity.findViewById(R.id.edit_text_time)).setText(countdown);
        ((Spinner) activity.findViewById(R.id.spinner_time)).setSelection(unit);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(screen);
        shadowMainLooper().idle();
    }

    @Test
    public void launcherOpensTheSavedForm() {
        // Countdown spinner position 2 and screen 1 must come back on both the screen spinner and
        // the pager.
        preferences.edit().putString("pref_key_set_caller_id", "555-0100").putString("pref_key_set_caller_name", "Bob")
                .putInt("pref_key_set_countdown_time", 7).putInt("pref_key_set_countdown_spinner_position", 2)
                .putInt("pref_key_set_caller_screen", 1).commit();
        ConfigCallActivity activity = launch().get();

        assertEquals("555-0100", text(activity, R.id.edit_text_caller_id));
        assertEquals("Bob", text(activity, R.id.edit_text_caller_name));
        assertEquals("7", text(activity, R.id.edit_text_time));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner_time)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_callscreen)).getSelectedItemPosition());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theButtonSchedulesAKitKatCallAndCancelsIt() throws Exception {
        ConfigCallActivity activity = launch().get();
        fill(activity, "2", 1, 1);
        Button button = (Button) activity.findViewById(R.id.button_ScheduleCall);
        // The menu item is private; it is read so the test can check its title follows the
        // button's.
        MenuItem menuItem = ReflectionHelpers.getField(activity, "scheduleMenuItem");

        // Before and after bracket the click so the trigger time is checked without a fixed clock:
        // countdown 2 with unit position 1 must give 120000 ms from the click.
        long before = System.currentTimeMillis();
        button.performClick();
        long after = System.currentTimeMillis();

        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 120000 && alarm.triggerAtTime <= after + 120000);
        // getSavedIntent reads the intent behind the PendingIntent without sending it.
        Intent call = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("555-0100", call.getStringExtra("caller_number"));
        assertEquals("Bob", call.getStringExtra("caller_name"));
        assertTrue(preferences.getBoolean("pref_key_set_caller_scheduled", false));
        assertEquals("Call scheduled.", ShadowToast.getTextOfLatestToast());
        assertEquals("Cancel call", button.getText().toString());
        assertEquals("Cancel call", menuItem.getTitle().toString());

        // The same button cancels once a call is scheduled, removing the alarm and turning both
        // labels back.
        button.performClick();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(preferences.getBoolean("pref_key_set_caller_scheduled", true));
        assertEquals("Call canceled.", ShadowToast.getTextOfLatestToast());
        assertEquals("Schedule call", button.getText().toString());
        assertEquals("Schedule call", menuItem.getTitle().toString());
    }

    @Test
    public void anEmptyCountdownSchedulesAndSavesNothing() {
        ConfigCallActivity activity = launch().get();
        // An empty countdown sent through the menu must toast, schedule nothing and leave
        // caller_id unsaved, so the check runs before the form is written.
        fill(activity, "", 0, 1);

        shadowOf(activity).clickMenuItem(R.id.action_schedule_call);

        assertEquals("Countdown field can't be empty", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(preferences.contains("pref_key_set_caller_id"));
    }

    @Test
    public void theFormIsSavedOnStopAndComesBack() {
        // Taking the controller through pause, stop and destroy runs the save; the next launch
        // must read back the name, the countdown 45 as text and the pager page.
        ActivityController<ConfigCallActivity> controller = launch();
        fill(controller.get(), "45", 1, 1);
        controller.pause().stop().destroy();

        ConfigCallActivity activity = launch().get();

        assertEquals("Bob", text(activity, R.id.edit_text_caller_name));
        assertEquals("45", text(activity, R.id.edit_text_time));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theScreenSpinnerAndThePagerStayInStep() {
        ConfigCallActivity activity = launch().get();
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_callscreen);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Each direction is checked after idling so any selection callback has run; a change on
        // either side must move the other.
        spinner.setSelection(1);
        shadowMainLooper().idle();
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(0);
        shadowMainLooper().idle();
        assertEquals(0, spinner.getSelectedItemPosition());
    }

    @Test
    public void beforeLollipopTheLollipopScreenOffersKitKat() {
        ConfigCallActivity activity = launch().get();
        // Screen 0 is the Lollipop screen, which needs API 21 or later.
        fill(activity, "5", 0, 0);
        int sdk = Build.VERSION.SDK_INT;
        // Lowering SDK_INT makes the activity see a KitKat device; the finally block restores it
        // so later tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            activity.findViewById(R.id.button_ScheduleCall).performClick();
            shadowMainLooper().idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Incompatible Android Version",
                    ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertTrue(alarms.getScheduledAlarms().isEmpty());

            // Button1 is the dialog's positive button; accepting moves the pager and spinner to
            // KitKat and schedules on that screen, as the checks below show.
            dialog.findViewById(android.R.id.button1).performClick();
            shadowMainLooper().idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_callscreen)).getSelectedItemPosition());
        Intent call = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
    }

    @Test
    public void settingsPickedThereReachTheCall() {
        ConfigCallActivity activity = launch().get();
        // The settings item must start ConfigCallSettingsActivity, which is then built from that
        // same intent.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigCallSettingsActivity.class.getName(), intent.getComponent().getClassName());
        ConfigCallSettingsActivity settings =
                Robolectric.buildActivity(ConfigCallSettingsActivity.class, intent).setup().get();

        // pick goes through the preference's click listener and a faked result, so the stored URIs
        // come from onActivityResult.
        pick(settings, "pref_key_set_audio_call", "audio/*", "content://media/external/audio/media/7");
        pick(settings, "pref_key_set_custom_photo", "image/*", "content://media/external/images/media/8");
        ((CheckBoxPreference) settings.findPreference("pref_key_enable_audio_call")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_key_enable_custom_photo")).setChecked(true);
        ((CheckBoxPreference) settings.findPreference("pref_key_enable_vibrator")).setChecked(false);
        // Both URIs are stored under the keys the picker was opened for, matching PICKED_KEYS by
        // request code.
        assertEquals("content://media/external/audio/media/7", preferences.getString("pref_key_set_audio_call", ""));
        assertEquals("content://media/external/images/media/8", preferences.getString("pref_key_set_custom_photo", ""));

        // Scheduling after the settings change shows the extras are taken from the preferences:
        // audio and photo URIs pass through, and the unchecked vibrator gives caller_vibrator
        // false.
        fill(activity, "1", 0, 1);
        activity.findViewById(R.id.button_ScheduleCall).performClick();

        Intent call = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("content://media/external/audio/media/7", call.getStringExtra("caller_audio"));
        assertEquals("content://media/external/images/media/8", call.getStringExtra("caller_photo"));
        // The default is true, so a false result can only come from the extra.
        assertFalse(call.getBooleanExtra("caller_vibrator", true));
    }

    /**
     * Mirrors what onActivityResult needs for a store: RESULT_OK, a non-null intent and non-null
     * data.
     */
    @SuppressWarnings("deprecation")
    private static void pick(ConfigCallSettingsActivity settings, String key, String type, String uri) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        shadowOf(settings).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
    }

    @Test
    public void theMenuOpensStorePagesAndShares() {
        ConfigCallActivity activity = launch().get();

        // Rate us and the other app's entry open market: URIs by package id; share wraps an
        // ACTION_SEND intent in a chooser with the fixed text.
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        assertEquals(Uri.parse("market://details?id=com.smartools.fakecallerid"),
                shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_faketext);
        assertEquals(Uri.parse("market://details?id=com.blogspot.bridano.faketext"),
                shadowOf(activity).getNextStartedActivity().getData());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Try the most realistic fake caller on Android!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theConsentDialogShowsUntilAccepted() {
        // The first launch shows consent; after its positive button a second launch opens no new
        // alert dialog, so the latest one stays the same object.
        launch();
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(consent.isShowing());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowMainLooper().idle();

        launch();
        assertEquals(consent, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fromTheSecondStartTheRemoteDialogShowsTheServedConfig() throws Exception {
        // The server binds to an ephemeral port on the loopback address and answers every path
        // with a fixed JSON title and message.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "{\"title\": \"Served title\", \"message\": \"Hello\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String port = System.getProperty("http.proxyPort");
        // The previous value is kept and put back in finally, along with stopping the server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            launch();
            // Two launches come before the wait, as the remote dialog shows from the second start
            // on; the loop polls the remote_dialog preferences up to 100 times at 100 ms, about 10
            // s, for a stored title, and the third launch shows it.
            launch();
            SharedPreferences kept = app.getSharedPreferences("remote_dialog", 0);
            for (int i = 0; i < 100 && !kept.contains("title"); i++) {
                Thread.sleep(100);
            }
            launch();
        } finally {
            System.setProperty("http.proxyPort", port);
            server.stop(0);
        }

        // The served title, not a built-in one, must head the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Served title",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }
}
