/*
 * Shows an alarm screen with a title and body from the launching intent and plays a looping alarm
 * sound until the user taps the button, one minute passes or the screen stops. An intent with no
 * text, with a negative time or arriving more than two seconds after its scheduled time opens the
 * splash screen instead. Every stop path goes through one guarded method that releases the player
 * and finishes the screen, so that method acts at most once.
 */
package io.onescape.cherish;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;

public class AlarmWakeUpActivity extends AppCompatActivity implements View.OnClickListener {

    private MediaPlayer player;

    /**
     * Set on the first stop so that later calls from the timer, the button or onStop do nothing.
     */
    private boolean isConsumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_wake_up);

        /*
         * Expected EXTRAs
         */
        Long time = 0l;
        String title = null;
        String body = null;
        String sound = null;
        if (getIntent() != null) {
            title = getIntent().getStringExtra("title");
            body = getIntent().getStringExtra("body");
            sound = getIntent().getStringExtra("sound");
            // A missing time reads as 0, which lies far in the past, so such an intent always
            // fails the lateness check below and goes to the splash.
            time = getIntent().getLongExtra("time", 0l);
        }
        Log.d("title: " + title + ", body: " + body + ", sound: " + sound);

        // Only for the alarm
        if (title == null && body == null) {
            launchSplash();
            return;
        }

        // Invalid alarm time
        if (time < 0) {
            launchSplash();
            return;
        }

        // Too late for the alarm
        if (System.currentTimeMillis() > time + 2000 /* 2sec margin for execution */) {
            launchSplash();
            return;
        }

        if (title != null) ((TextView) findViewById(R.id.textView17)).setText(title);
        if (body != null) ((TextView) findViewById(R.id.textView19)).setText(body);

        // The delayed stop is posted to the button view, so it runs on the UI thread. The
        // isFinishing check skips it once the screen is already closing.
        findViewById(R.id.button6).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AlarmWakeUpActivity.this.isFinishing()) return;

                stopSound();
            }
        }, 1 * 60 * 1000l /* 1min */);
        findViewById(R.id.button6).setOnClickListener(this);


        /*
         * Play alarm sound
         */
        playSound(sound);
    }

    @Override
    public void onClick(View v) {
        stopSound();
    }

    private void playSound(String sound) {
        AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.hassium);
        if (sound != null) {
            // Only the part before the first dot is kept, so "bell.mp3" and "bell.old.mp3" both
            // look up "bell". getIdentifier returns 0 for an unknown name, which leaves the
            // default sound open.
            if (sound.contains(".")) sound = sound.split("\\.")[0];
            int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
            if (soundId > 0) {
                try {
                    fd.close();
                } catch (IOException e) {
                    Log.d(e.getLocalizedMessage());
                }
                fd = getResources().openRawResourceFd(soundId);
            }
        }
        FileDescriptor desc = fd.getFileDescriptor();

        player = new MediaPlayer();
        try {
            player.setDataSource(desc, fd.getStartOffset(), fd.getLength());
            // The player keeps its own copy of the descriptor.
            fd.close();
            player.setLooping(true);

            // The alarm usage lets the system play this sound as an alarm on Lollipop and later.
            // Older versions use the player's default stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM).build();
                player.setAudioAttributes(audioAttributes);
            }

            player.prepare();
            player.start();

        } catch (IOException e) {
            Log.d(e.getLocalizedMessage());
        }
    }

    private void stopSound() {
        if (isConsumed) return;
        isConsumed = true;

        // The player is released, and the screen finishes even if the sound never started.
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) player.release();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopSound();
    }

    private void launchSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
