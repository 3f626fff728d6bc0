/*
 * Follows a call from saved preferences to a ringing screen: ring(screen) saves a caller,
 * schedules the call, fires the alarm's PendingIntent by hand, and builds whichever InCallActivity
 * subclass that start names, checking the caller's name and number. One test maps each screen
 * index to its activity class. The other registers fake media so the KitKat screen's ringtone,
 * vibration, answer and decline can be checked through its private player fields.
 */
package com.blogspot.bridano.fakecallerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.incalluilollipop.IncomingCallActivity;
import com.blogspot.bridano.answeringscreenics.CallActivity;
import com.blogspot.bridano.answeringscreenkitkat.InCallActivity;
import com.smartools.fakecallerid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A call scheduled from the saved form rings on its screen when its alarm goes off.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * The second test registers fake media for both URIs; without that MediaPlayer.create can't
     * prepare them and play returns null.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/1";
    private static final String AUDIO = "content://media/external/audio/media/2";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Schedules a call on the screen from saved preferences, fires its alarm and opens what it starts. */
    private InCallActivity ring(int screen) throws Exception {
        // Enables the custom ringtone and the call audio with their URIs, so both reach the call's
        // extras, and marks no call as scheduled before the toggle below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_set_caller_id", "555-0100").putString("pref_key_set_caller_name", "Bob")
                .putInt("pref_key_set_caller_screen", screen).putBoolean("pref_key_set_caller_scheduled", false)
                .putBoolean("pref_key_enable_custom_ringtone", true).putString("pref_key_set_custom_ringtone", RINGTONE)
                .putBoolean("pref_key_enable_audio_call", true).putString("pref_key_set_audio_call", AUDIO).commit();
        ConfigCallActivity.toggleScheduledCall(app, false);
        // The shadow AlarmManager never fires alarms itself, so the earliest one is sent directly;
        // idling the main looper then runs any broadcast it leads to, such as the Lollipop call's
        // receiver, which starts the screen.
        shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowMainLooper().idle();

        // The started intent names the screen class, so one helper covers all three screens, and
        // building the activity from it gives getIntent the call's extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        Class<? extends InCallActivity> screenClass =
                Class.forName(started.getComponent().getClassName()).asSubclass(InCallActivity.class);
        InCallActivity activity = Robolectric.buildActivity(screenClass, started).setup().get();
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.caller_name)).getText().toString());
        assertEquals("555-0100", ((TextView) activity.findViewById(R.id.caller_number)).getText().toString());
        return activity;
    }

    @Test
    public void eachScreenShowsTheCaller() throws Exception {
        // Index 0 is Lollipop, 1 KitKat and 2 ICS; each ring call rewrites the preferences and
        // schedules afresh.
        assertEquals(IncomingCallActivity.class, ring(0).getClass());
        assertEquals(InCallActivity.class, ring(1).getClass());
        assertEquals(CallActivity.class, ring(2).getClass());
    }

    @Test
    public void theKitKatScreenRingsAnswersAndDeclines() throws Exception {
        // MediaInfo gives each URI a 60000 ms duration and no preparation delay, so the shadow
        // players start at once.
        for (String uri : new String[] {RINGTONE, AUDIO}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(uri)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
        InCallActivity call = ring(1);
        // The players are private fields read by reflection, so these names must match
        // InCallActivity's.
        MediaPlayer ringtone = ReflectionHelpers.getField(call, "ringtonePlayer");
        assertTrue(ringtone.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // Answering runs stopAll first, releasing and nulling the ringtone player and cancelling
        // the vibrator, then starts the call audio without looping.
        call.findViewById(R.id.button_answer).performClick();
        assertNull(ReflectionHelpers.getField(call, "ringtonePlayer"));
        assertFalse(shadowOf(vibrator).isVibrating());
        MediaPlayer audio = ReflectionHelpers.getField(call, "audioPlayer");
        assertEquals(DataSource.toDataSource(app, Uri.parse(AUDIO)), shadowOf(audio).getDataSource());
        assertTrue(audio.isPlaying());

        // A fresh call gives a new activity; declining stops everything and finishes it.
        InCallActivity declined = ring(1);
        declined.findViewById(R.id.button_decline).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
