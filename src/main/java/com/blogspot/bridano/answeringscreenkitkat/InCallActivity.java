package com.blogspot.bridano.answeringscreenkitkat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.smartools.fakecallerid.R;

/**
 * KitKat incoming call screen. It shows the caller from the extras that
 * ConfigCallActivity.scheduleAlarm puts, rings and vibrates until the call is answered or
 * declined, and plays the call's audio once answered. The ICS and Lollipop screens are this one
 * with a layout of their own.
 */
public class InCallActivity extends Activity {

    private Vibrator vibrator;
    private MediaPlayer ringtonePlayer;
    private MediaPlayer audioPlayer;

    /**
     * @return the layout of this screen; it holds the views of layout incall_content
     */
    protected int getLayoutId() {
        return R.layout.incall_kitkat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        findViewById(R.id.button_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll();
                audioPlayer = play(getIntent().getStringExtra("caller_audio"), false);
                showButtons(true);
            }
        });

        View.OnClickListener hangUp = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAll();
                finish();
            }
        };
        findViewById(R.id.button_decline).setOnClickListener(hangUp);
        findViewById(R.id.button_end).setOnClickListener(hangUp);

        ring(getIntent());
    }

    /**
     * A new call while this screen is on top replaces the current one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        stopAll();
        ring(intent);
    }

    @Override
    protected void onDestroy() {
        stopAll();
        super.onDestroy();
    }

    private void ring(Intent call) {
        ((TextView) findViewById(R.id.caller_name)).setText(call.getStringExtra("caller_name"));
        ((TextView) findViewById(R.id.caller_number)).setText(call.getStringExtra("caller_number"));
        ((TextView) findViewById(R.id.call_status)).setText(call.getBooleanExtra("caller_is_sip_call", false)
                ? R.string.incoming_sip_call : R.string.incoming_call);
        String photo = call.getStringExtra("caller_photo");
        ((ImageView) findViewById(R.id.caller_photo)).setImageURI(photo == null ? null : Uri.parse(photo));
        showButtons(false);

        ringtonePlayer = play(call.getStringExtra("caller_ringtone"), true);
        if (call.getBooleanExtra("caller_vibrator", false)) {
            vibrator.vibrate(new long[] {0, 1000, 1000}, 0);
        }
    }

    private void showButtons(boolean answered) {
        findViewById(R.id.button_answer).setVisibility(answered ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_decline).setVisibility(answered ? View.GONE : View.VISIBLE);
        findViewById(R.id.button_end).setVisibility(answered ? View.VISIBLE : View.GONE);
    }

    /**
     * @return the player, started, or null when there is no URI or it can't be played
     */
    private MediaPlayer play(String uri, boolean looping) {
        MediaPlayer player = uri == null ? null : MediaPlayer.create(this, Uri.parse(uri));
        if (player != null) {
            player.setLooping(looping);
            player.start();
        }
        return player;
    }

    private void stopAll() {
        vibrator.cancel();
        if (ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
