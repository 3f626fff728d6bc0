/*
 * Form screen that stores fake-call settings in default shared preferences and schedules or
 * cancels one alarm that later opens the chosen call screen. Form values go through saveSettings
 * into preferences, and scheduleAlarm reads them back only from preferences, so the widget can
 * schedule through the same static path without this activity. toggleScheduledCall picks between
 * scheduling and cancelling from the "pref_key_set_caller_scheduled" flag, which setScheduledFlag
 * writes. The activity listens for that key to relabel its button and menu item, and it shows an
 * interstitial ad when the flag changes with this activity as the context. Every alarm uses
 * request code 10135, and "pref_key_set_caller_scheduled_screen" records the target so
 * cancelScheduledCall can rebuild a matching PendingIntent.
 */
package com.blogspot.bridano.fakecallerid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.blogspot.bridano.answeringscreenics.CallActivity;
import com.blogspot.bridano.answeringscreenkitkat.InCallActivity;
import com.blogspot.remote.dialog.RemoteDialogManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.d.consent.AlertConsentDialog;
import com.promo.links.AppLinks;
import com.smartools.fakecallerid.R;

import java.util.Calendar;

public class ConfigCallActivity extends AppCompatActivity
                                implements
                                    SharedPreferences.OnSharedPreferenceChangeListener {

    //UI
    private EditText callerIdField;
    private EditText callerNameField;
    private Button scheduleButton;
    private EditText countdownField;
    private Spinner timeUnitSpinner;
    private Spinner screenSpinner;
    /**
     * Its current item (0 Lollipop page, 1 KitKat page) is what saveSettings stores as the chosen
     * screen.
     */
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    /**
     * Set in onCreateOptionsMenu, the same place the preference listener that relabels it is
     * registered.
     */
    private MenuItem scheduleMenuItem;
    /**
     * Lets the first selection callback from screenSpinner pass without moving the pager; every
     * later selection pages to the chosen screen.
     */
    private boolean spinnerInitialized = false;

    //Settings
    private SharedPreferences preferences;

    //AdMob
    private InterstitialAd interstitialAd;

    /**
     * Copies saved preferences into the form and wires the schedule button; onCreate calls it only
     * after all views are found. Missing values fall back to empty text, countdown 0, time unit 0
     * and screen 0.
     */
    private void loadSettings() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String callerIdNumber = sharedPreferences.getString("pref_key_set_caller_id", "");
        String callerNameId = sharedPreferences.getString("pref_key_set_caller_name", "");
        int countdownTime = sharedPreferences.getInt("pref_key_set_countdown_time", 0);
        int countdownSpinnerPosition = sharedPreferences.getInt("pref_key_set_countdown_spinner_position", 0);
        int currentScreen = sharedPreferences.getInt("pref_key_set_caller_screen", 0);
        boolean isCallScheduled = sharedPreferences.getBoolean("pref_key_set_caller_scheduled", false);

        callerIdField.setText(callerIdNumber);
        callerNameField.setText(callerNameId);
        countdownField.setText(String.valueOf(countdownTime));
        timeUnitSpinner.setSelection(countdownSpinnerPosition);
        // Pager and screen spinner get the same index so they start in step; afterwards the
        // listeners set in onCreate keep them together.
        pager.setCurrentItem(currentScreen);
        screenSpinner.setSelection(currentScreen);

        //Change button text if a call is already scheduled
        if (isCallScheduled) {
            // Only the scheduled case is set here; later changes of the flag are handled by
            // onSharedPreferenceChanged.
            scheduleButton.setText(R.string.menu_cancel_call);
        }

        scheduleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scheduleFromForm();
            }
        });
    }

    /**
     * Sets an alarm, using an exact alarm on KitKat and up
     * @param am manager
     * @param type alarm type
     * @param atTime milliseconds
     * @param pendingIntent intent
     */
    private static void setAlarm(AlarmManager am, int type, long atTime, PendingIntent pendingIntent) {
        // From KitKat on, a plain set may be delayed by the system to batch alarms, so setExact
        // keeps the call on time; older versions deliver set alarms at the requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setExactAlarm(am, type, atTime, pendingIntent);
        } else {
            am.set(type, atTime, pendingIntent);
        }
    }

    /**
     * Toggles the current scheduled call status. If the call is scheduled,
     * this method cancels it, else, schedules one.
     * @param showToastOnSchedule True to show Toast after the schedule finishes
     *                            False to not show the Toast
     */
    public static void toggleScheduledCall(Context c, boolean showToastOnSchedule) {
        // Only the stored flag decides the direction, so the button, the menu item and the widget
        // all toggle the same state.
        boolean isCallScheduled;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        isCallScheduled = sharedPreferences.getBoolean("pref_key_set_caller_scheduled", false);

        if (isCallScheduled) {
            // The toast choice is passed both ways, so a widget tap with showToast false stays
            // silent when cancelling too.
            cancelScheduledCall(c, showToastOnSchedule);
        } else {
            scheduleAlarm(c, showToastOnSchedule);
        }
    }

    /**
     * Schedules alarm based on current form information
     */
    private void scheduleFromForm() {
        // Settings are saved before toggling because scheduleAlarm reads only preferences. An
        // empty countdown stops here with a toast; when a call is already scheduled, the toggle
        // cancels it instead of rescheduling.
        if (isCountdownValid()) {
            saveSettings();
            toggleScheduledCall(this, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setExactAlarm(AlarmManager am, int type, long atTime, PendingIntent pendingIntent) {
        am.setExact(type, atTime, pendingIntent);

        Log.d("WOOAA", "setExact");
    }

    /**
     * Reads current local settings for current call and schedule it for future
     * @param c - Context of current schedule
     * @param showToastOnSchedule True to show Toast after the schedule finishes
     *                            False to not show the Toast
     */
    public static void scheduleAlarm(Context c, boolean showToastOnSchedule) {

        // Non-null only when called from this activity. The Lollipop-on-older-device branch needs
        // it for a dialog and to move the pager and spinner.
        ConfigCallActivity configCallActivity =
                (c instanceof ConfigCallActivity) ? (ConfigCallActivity) c : null;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        // One editor for this whole call: the scheduled screen is written through it after
        // setScheduledFlag has committed the flag, and the dialog's Yes button reuses it.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String callerIdNumber = sharedPreferences.getString("pref_key_set_caller_id", "");
        String callerNameId = sharedPreferences.getString("pref_key_set_caller_name", "");
        int countdownTime = sharedPreferences.getInt("pref_key_set_countdown_time", 0);
        int countdownSpinnerPosition = sharedPreferences.getInt("pref_key_set_countdown_spinner_position", 0);
        int currentScreen = sharedPreferences.getInt("pref_key_set_caller_screen", 0);

        // Converts the stored count to seconds. For example, 5 with position 1 gives 300, and 5
        // with position 2 gives 18000. Any other position is taken as seconds.
        switch (countdownSpinnerPosition) {
            case 0: //Seconds, do nothing
                break;
            case 1: //Minutes
                countdownTime *= 60;
                break;
            case 2: //Hours
                countdownTime *= 60 * 60;
                break;
        }

        //Call screen properties
        boolean customRingtone = sharedPreferences.getBoolean("pref_key_enable_custom_ringtone", false);
        boolean customVibration = sharedPreferences.getBoolean("pref_key_enable_vibrator", true);
        boolean customAudio = sharedPreferences.getBoolean("pref_key_enable_audio_call", false);
        boolean customPhoto = sharedPreferences.getBoolean("pref_key_enable_custom_photo", false);
        // Empty strings stand for not set; each custom value is read only when its toggle is on.
        String callerRingtone = "";
        String callerAudio = "";
        String callerPhotoUri = "";
        boolean isSipCall = sharedPreferences.getBoolean("pref_key_enable_sip", false);

        //Set properties if enabled
        if (customRingtone) {
            callerRingtone = sharedPreferences.getString("pref_key_set_custom_ringtone", "");
        }
        if (customAudio) {
            callerAudio = sharedPreferences.getString("pref_key_set_audio_call", "");
        }
        if (customPhoto) {
            callerPhotoUri = sharedPreferences.getString("pref_key_set_custom_photo", "");
        }

        //Calculate setTimeInMillis
        Calendar calendar = Calendar.getInstance();
        // The alarm time is now plus the countdown in seconds; a countdown of 0 schedules it for
        // the current moment.
        calendar.add(Calendar.SECOND, countdownTime);
        //Schedule for KitKat based call screen
        if (currentScreen == 1) {
            Intent alarmIntent = new Intent(c, InCallActivity.class);
            alarmIntent.putExtra("caller_number", callerIdNumber);
            alarmIntent.putExtra("caller_name", callerNameId);

            //Check if user wants custom or if custom ringtone
            //is enabled but no ringtone is set yet
            if (customRingtone && !callerRingtone.isEmpty()) {
                alarmIntent.putExtra("caller_ringtone", callerRingtone);
            } else if (!customRingtone) {
                alarmIntent.putExtra("caller_ringtone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            }
            alarmIntent.putExtra("caller_vibrator", customVibration);

            if (customAudio && !callerAudio.isEmpty()) {
                alarmIntent.putExtra("caller_audio", callerAudio);
            }
            if (customPhoto && !callerPhotoUri.isEmpty()) {
                alarmIntent.putExtra("caller_photo", callerPhotoUri);
            }

            alarmIntent.putExtra("caller_is_sip_call", isSipCall);

            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with code 10135 for this
            // target, so the new extras are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(c, 10135, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            setAlarm(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            // setScheduledFlag commits the flag itself and may show an ad before the screen code
            // below is stored.
            setScheduledFlag(c, true);
            // Stored so cancelScheduledCall can rebuild a PendingIntent for the same target.
            editor.putInt("pref_key_set_caller_scheduled_screen", currentScreen);
            editor.commit();

            if (showToastOnSchedule)
                Toast.makeText(c, "Call scheduled.", Toast.LENGTH_SHORT).show();
        }

        //Schedule for ICS based call screen
        else if (currentScreen == 2) {
            Intent alarmCall = new Intent(c, CallActivity.class);
            // Clear-top with single-top reuses a CallActivity already on top rather than stacking
            // another. This screen receives only number and name.
            alarmCall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            alarmCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            alarmCall.putExtra("caller_number", callerIdNumber);
            alarmCall.putExtra("caller_name", callerNameId);

            PendingIntent pendingIntent = PendingIntent.getActivity(c, 10135, alarmCall,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            setAlarm(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            setScheduledFlag(c, true);
            editor.putInt("pref_key_set_caller_scheduled_screen", currentScreen);
            editor.commit();

            if (showToastOnSchedule)
                Toast.makeText(c, "Call scheduled.", Toast.LENGTH_SHORT).show();
        }

        //When user wants lollipop call screen on pre-lollipop device
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //Check for a valid instance of this class
            if (configCallActivity != null) {
                // Reached when the code is neither 1 nor 2 and the device is older than Lollipop.
                // Nothing is scheduled on this path, and the flag is left as it was.
                final ConfigCallActivity finalInstance = configCallActivity;

                AlertDialog.Builder builder = new AlertDialog.Builder(c,
                        R.style.MyAlertDialogStyle);
                builder.setTitle("Incompatible Android Version");
                String message = "Lollipop Call Screen requires Android 5.0 or higher, your device is running " +
                        "Android " + Build.VERSION.RELEASE +
                        "." + " Would you like to use the KitKat Call Screen instead?";
                builder.setMessage(message);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The KitKat code is committed before the recursive call, because
                        // scheduleAlarm reads the screen from preferences and must now take the
                        // code 1 branch.
                        editor.putInt("pref_key_set_caller_screen", 1);
                        editor.commit();

                        finalInstance.pager.setCurrentItem(1);
                        finalInstance.screenSpinner.setSelection(1);

                        // Re-runs with a toast even if the original request came with showToast
                        // false.
                        scheduleAlarm(finalInstance, true);
                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }

            //Otherwise, warn the user about it
            else {
                // A widget or other non-activity context can't host the dialog, so only a toast
                // explains why nothing was scheduled.
                Toast.makeText(c,
                        "Cannot schedule call with Lollipop screen on a pre-Lollipop device, " +
                                "switch to KitKat screen.", Toast.LENGTH_LONG).show();
            }
        }

        //Schedule with lollipop screen for lollipop based devices
        else {
            // Unlike the other two screens, this target is a broadcast addressed by action string
            // rather than by class.
            Intent alarmIntent = new Intent("com.android.incalluilollipop.ACTION_INITIALIZE_NOTIFICATION");
            alarmIntent.putExtra("caller_number", callerIdNumber);
            alarmIntent.putExtra("caller_name", callerNameId);

            //Check if user wants custom or if custom ringtone
            //is enabled but the user has not set it yet
            if (customRingtone && !callerRingtone.isEmpty()) {
                alarmIntent.putExtra("caller_ringtone", callerRingtone);
            } else if (!customRingtone) {
                alarmIntent.putExtra("caller_ringtone",
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            }
            alarmIntent.putExtra("caller_vibrator", customVibration);

            if (customAudio && !callerAudio.isEmpty()) {
                alarmIntent.putExtra("caller_audio", callerAudio);
            }
            if (customPhoto && !callerPhotoUri.isEmpty()) {
                alarmIntent.putExtra("caller_photo", callerPhotoUri);
            }

            alarmIntent.putExtra("caller_is_sip_call", isSipCall);

            // Only this branch also sends the three toggles, so a receiver can tell a disabled
            // option from an enabled one with no value.
            alarmIntent.putExtra("caller_custom_ringtone", customRingtone);
            alarmIntent.putExtra("caller_custom_audio", customAudio);
            alarmIntent.putExtra("caller_custom_photo", customPhoto);

            // Same request code 10135 as the activity targets; cancelScheduledCall picks between
            // getBroadcast and getActivity using the stored screen code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 10135, alarmIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            setAlarm(am, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            setScheduledFlag(c, true);
            editor.putInt("pref_key_set_caller_scheduled_screen", currentScreen);
            editor.commit();

            if (showToastOnSchedule)
                Toast.makeText(c, "Call scheduled.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Store currents form data locally
     */
    private void saveSettings() {
        // Writes the form into the same keys that loadSettings and scheduleAlarm read. The
        // countdown goes through Integer.parseInt, so callers first confirm it is non-empty with
        // isCountdownValid.
        String callerIdNumber = callerIdField.getText().toString();
        String callerNameId = callerNameField.getText().toString();
        int countdownTime = Integer.parseInt(countdownField.getText().toString());
        int countdownSpinnerPosition = timeUnitSpinner.getSelectedItemPosition();
        // The pager page, not the spinner, is saved as the screen; their listeners keep the two
        // equal.
        int currentScreen = pager.getCurrentItem();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("pref_key_set_caller_id", callerIdNumber);
        editor.putString("pref_key_set_caller_name", callerNameId);
        editor.putInt("pref_key_set_countdown_time", countdownTime);
        editor.putInt("pref_key_set_countdown_spinner_position", countdownSpinnerPosition);
        editor.putInt("pref_key_set_caller_screen", currentScreen);

        // commit writes synchronously, so scheduleAlarm, run right after in scheduleFromForm, sees
        // the new values.
        editor.commit();
    }

    /**
     * Cancels last scheduled call if necessary
     * @param c - Context of current schedule
     * @param showToast whether we want to show a Toast confirmation or not.
     */
    private static void cancelScheduledCall(Context c, boolean showToast) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // A missing key defaults to 0, the Lollipop broadcast target.
        int currentAlarmScreen = sp.getInt("pref_key_set_caller_scheduled_screen", 0);
        // Fallback target used when the stored code is not 0, 1 or 2.
        PendingIntent alarmIntent = PendingIntent.getActivity(c, 10135,
                new Intent(c, InCallActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        // The system matches PendingIntents on target, action and request code but not on extras,
        // so a bare intent with the same target and code 10135 stands for the scheduled one.
        switch (currentAlarmScreen) {
            case 0: {
                alarmIntent = PendingIntent.getBroadcast(c, 10135,
                        new Intent("com.android.incalluilollipop.ACTION_INITIALIZE_NOTIFICATION"),
                        PendingIntent.FLAG_CANCEL_CURRENT);
                break;
            }

            case 1: {
                alarmIntent = PendingIntent.getActivity(c, 10135,
                        new Intent(c, InCallActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                break;
            }

            case 2: {
                alarmIntent = PendingIntent.getActivity(c, 10135,
                        new Intent(c, CallActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                break;
            }
        }

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

        // The flag is cleared only if cancel returns normally; on an exception it stays set and
        // only a log entry records the failure.
        try {
            am.cancel(alarmIntent);
            setScheduledFlag(c, false);

            if (showToast) {
                Toast.makeText(c, "Call canceled."
                        , Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("AlarmManager_CANCEL", "AlarmManager not cancelled. " + e.toString());
        }
    }

    /**
     * Sets "pref_key_set_caller_scheduled" preference and, when called
     * from {@link ConfigCallActivity}, notifies the ad showing process.
     * @param c Context
     * @param scheduled True if call is scheduled
     *                  False if call is not scheduled
     */
    private static void setScheduledFlag(Context c, boolean scheduled) {

        // Committed so the widget and toggleScheduledCall read the new value at once; in a
        // registered activity the change also fires onSharedPreferenceChanged, which relabels the
        // button and menu item.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("pref_key_set_caller_scheduled", scheduled);
        editor.commit();

        //Check for current instance and call method to show ad
        ConfigCallActivity ins = (c instanceof ConfigCallActivity) ? (ConfigCallActivity) c : null;
        if (ins != null) {
            ins.onCallStateChanged();
        }
    }

    /**
     * Checks if a valid countdown time
     * has been entered.
     * @return true if the countdown field is not empty
     */
    private boolean isCountdownValid() {
        // Checks emptiness only. onStop uses it as the guard before saving, so leaving with an
        // empty field keeps the previously saved countdown.
        String countdown = countdownField.getText().toString();

        if (TextUtils.isEmpty(countdown)) {
            Toast.makeText(this, "Countdown field can't be empty"
                    , Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /*
    * Ads related methods
    * */

    private void setupAds() {

        //Setup AdView
        AdView adView = (AdView) findViewById(R.id.adView);
        // The test-device entries make those devices receive test ads; the same list is repeated
        // in loadInterstitialAd.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8A6EC348B16E4354E4A1B7732FD0A5B4")
                .addTestDevice("DA53DD742C62A6DD5EFDA3BDC44777A2")
                .addTestDevice("08DF45524358443241DB324612CCCC35")
                .addTestDevice("935904DCDB412CF6C44214745EC9DD6D").build();
        adView.loadAd(adRequest);

		/*
         * Interstitial ads setup and loading for later use
		 */
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from string resources; interstitialAd has to be created here before
        // loadInterstitialAd or showInterstitialIfReady can use it.
        interstitialAd.setAdUnitId(getResources().getString(
                R.string.interstitial_ad_unit_id));

        // Starts loading now so an ad may be ready by the time a call is scheduled or cancelled.
        loadInterstitialAd();
    }

    /**
     * Displays ad when the call state changes
     */
    private void onCallStateChanged() {
        // Runs each time setScheduledFlag is called from this activity, whether scheduling or
        // cancelling.
        showInterstitialIfReady();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8A6EC348B16E4354E4A1B7732FD0A5B4")
                .addTestDevice("DA53DD742C62A6DD5EFDA3BDC44777A2")
                .addTestDevice("08DF45524358443241DB324612CCCC35")
                .addTestDevice("935904DCDB412CF6C44214745EC9DD6D").build();

        interstitialAd.loadAd(adRequest);
    }

    private void showInterstitialIfReady() {
        // When nothing has loaded yet, nothing is shown and no new request is started.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // A shown interstitial can't be shown again, so the next one starts loading right
            // away.
            loadInterstitialAd();
        }
    }

    /*Override methods*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        //Privacy policy consent dialog
        String developer = "Sample%20Studio";
        // The app name is URL-encoded so spaces and symbols survive in the consent link's query
        // string.
        String app = Uri.encode(getResources().getString(R.string.app_name));

        AlertConsentDialog consent = new AlertConsentDialog(this);
        consent.setLink("http://www.policy-host.example/android/privacy_policy.php?dev=" + developer
                + "&app=" + app).showDialog();

        //Get editText fields
        callerIdField = (EditText) findViewById(R.id.edit_text_caller_id);
        callerNameField = (EditText) findViewById(R.id.edit_text_caller_name);
        countdownField = (EditText) findViewById(R.id.edit_text_time);
        timeUnitSpinner = (Spinner) findViewById(R.id.spinner_time);
        scheduleButton = (Button) findViewById(R.id.button_ScheduleCall);
        screenSpinner = (Spinner) findViewById(R.id.spinner_callscreen);
        pager = (ViewPager) findViewById(R.id.pager);
        // Two pages, 0 Lollipop and 1 KitKat, matching the screen codes scheduleAlarm handles.
        pagerAdapter = new CallScreenPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the screen spinner in step when the user swipes pages.
                screenSpinner.setSelection(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The transformer sets view alpha, translation and scale, which need Honeycomb or
            // later; older devices keep the plain slide.
            pager.setPageTransformer(true, new DepthPageTransformer());
        }

        screenSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Skips the first callback so it cannot move the pager away from the page that
                // loadSettings restored.
                if (!spinnerInitialized) {
                    spinnerInitialized = true;
                } else {
                    pager.setCurrentItem(position, true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Load previous settings if any
        loadSettings();

        //Get preferences user interface
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //Setup ads
        setupAds();

        //On the first run only store the flag
        if (preferences.getBoolean("firstTime", true)) {
            // First launch only records the flag; from the second launch on, the remote dialog
            // config is loaded and its dialog shown.
            preferences.edit().putBoolean("firstTime", false).apply();
        }

        else {
            //Load the remote dialog config and show the dialog
            RemoteDialogManager.loadConfig(this, "http://pastebin.com/raw/wvCsY91G", false);
            RemoteDialogManager.showDialog(ConfigCallActivity.this, getSupportFragmentManager());
        }
    }

    /**
     * Menu item 0 is the schedule/cancel entry. The listener is registered here, not in onCreate,
     * so onSharedPreferenceChanged runs only once scheduleMenuItem exists; onDestroy unregisters
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        //Get menu item
        scheduleMenuItem = menu.getItem(0);

        //Check if call is already scheduled, change the menu title if so
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences.getBoolean("pref_key_set_caller_scheduled", false)) {
            scheduleMenuItem.setTitle(R.string.menu_cancel_call);
        }

        //Will change menu item title depending on user interaction
        //schedule/cancel
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // preferences can still be null only if neither onCreate nor onCreateOptionsMenu assigned
        // it.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_schedule_call:
                // Same validated save-then-toggle path as the schedule button.
                scheduleFromForm();
                return true;

            case R.id.action_settings:
                Intent intent = new Intent(ConfigCallActivity.this, ConfigCallSettingsActivity.class);
                startActivity(intent);
                return true;

            case R.id.action_faketext:
                // Opens the store page of the named package; the rate entry uses this app's own
                // package.
                AppLinks.openStorePage(this, "com.blogspot.bridano.faketext");
                return true;

            case R.id.action_rate_us:
                AppLinks.openStorePage(this, this.getPackageName());
                return true;

            case R.id.action_share:
                AppLinks.shareText(this, "Fake Call",
                        "Try the most realistic fake caller on Android!");
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Allows to change the menuItem title whenever it needs
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the scheduled flag matters here. Both labels follow it whether the change came from
        // this screen or from the widget while this activity is registered.
        if (key.equals("pref_key_set_caller_scheduled")) {

            if (sharedPreferences.getBoolean("pref_key_set_caller_scheduled", false)) {
                scheduleMenuItem.setTitle(R.string.menu_cancel_call);
                scheduleButton.setText(R.string.menu_cancel_call);
            } else {
                scheduleMenuItem.setTitle(R.string.menu_schedule_call);
                scheduleButton.setText(R.string.menu_schedule_call);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves on every stop so form edits persist without scheduling; an empty countdown shows a
        // toast and skips the save.
        if (isCountdownValid()) {
            saveSettings();
        }
    }

    /**
     * Fragment adapter
     */
    private class CallScreenPagerAdapter extends FragmentStatePagerAdapter {
        public CallScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages, so the positions passed to getItem are 0 and 1.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case 0:
                    fragment = new SlidePageLollipopFragment();
                    break;
                case 1:
                    fragment = new SlidePageKitkatFragment();
                    break;
                default:
                    fragment = new SlidePageKitkatFragment();
                    break;
            }

            return fragment;
        }
    }

    /**
     * Depth-style page transformer: the old page fades out and
     * shrinks while the new one slides in.
     * Note: Depth Page Transformation only applies for Android 3.0 (Honeycomb) and up
     */
    @SuppressLint("NewApi")
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View view, float position) {
            // position is the page's offset from the centre in page widths: 0 centred, -1 one page
            // to the left, 1 one page to the right.
            int pageWidth = view.getWidth();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the
                // left page
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between 0.75 and 1)
                float scaleFactor = 0.75f + (1 - 0.75f)
                        * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
