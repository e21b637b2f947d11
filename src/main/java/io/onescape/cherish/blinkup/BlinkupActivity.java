/*
 * Runs the blinkup step of adding a device with BlinkupController. It takes the Wi-Fi ssid and
 * password from the launching intent, lets the user pick a countdown length kept in Prefs, and
 * passes these to setupDevice. Server errors come back through errorHandler as a failure dialog.
 * An OK result from the setup flow forwards this same intent to BlinkupCompleteActivity, and that
 * screen's OK result is handed back to this activity's caller.
 */
package io.onescape.cherish.blinkup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.drarevel.blinkup.BlinkupController;
import com.drarevel.blinkup.ServerErrorHandler;

import io.onescape.cherish.Log;
import io.onescape.cherish.Prefs;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;
import io.onescape.cherish.add.CancelMenuActivity;

public class BlinkupActivity extends CancelMenuActivity implements View.OnClickListener {

    /**
     * Request code for BlinkupCompleteActivity; onActivityResult treats any other request code as
     * the blinkup flow returning.
     */
    private static final int CODE_ADD = 84;
    private BlinkupController blinkup;
    /**
     * Countdown length in seconds, loaded from Prefs and saved back there when the user picks a
     * new one.
     */
    private int countdown;
    private String ssid;
    private String password;
    private Button countButton;
    private Button startButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blinkup);
        
        startButton = findViewById(R.id.button8);
        startButton.setOnClickListener(this);
        
        countdown = new Prefs(this).getCountdown();
        countButton = findViewById(R.id.button4);
        countButton.setText(String.format(
                getString(R.string.countdown_format), countdown));
        countButton.setOnClickListener(this);
        
        blinkup = BlinkupController.getInstance();
        
        if (getIntent() != null) {
            ssid = getIntent().getStringExtra("ssid");
            password = getIntent().getStringExtra("password");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == countButton) {
            showCountDialog();
        } else if (v == startButton) {
            setupDevice();
        }
    }
    
    /**
     * 待ち時間表示設定選択
     */
    private void showCountDialog() {
        // Preselects the entry whose text equals the current countdown; for example, a countdown
        // of 10 matches the entry "10". If no entry matches, the first one stays checked.
        final String[] array = getResources().getStringArray(R.array.countdown_array);
        int position = 0;
        for (int i = 0; i < array.length; i++) {
            if (Integer.toString(countdown).equals(array[i])) {
                position = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder
                .setTitle(R.string.countdown)
                .setSingleChoiceItems(R.array.countdown_array, position, 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Entries must be plain integer strings, or parseInt throws.
                        int count = Integer.parseInt(array[which]);
                        countdown = count;
                        new Prefs(BlinkupActivity.this).setCountdown(count);
                        countButton.setText(String.format(
                                getString(R.string.countdown_format), count));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        
        dialog.show();
    }

    private void setupDevice() {
        // Without an ssid there is nothing to configure, so the tap is ignored without feedback.
        if (ssid == null || ssid.length() <= 0) {
            return;
        }
        // The countdown is reread from Prefs, where the dialog stores a new choice.
        blinkup.countdownSeconds = new Prefs(this).getCountdown();
        blinkup.setupDevice(this, ssid, password, 
                "YOUR_BLINKUP_API_KEY", errorHandler);
    }

    /**
     * The controller can report an error after the user has left, so no dialog is shown while the
     * activity is finishing.
     */
    private final ServerErrorHandler errorHandler = new ServerErrorHandler() {
        @Override
        public void onError(String msg) {
            Log.d("ServerErrorHandler: " + msg);
            if (isFinishing()) {
                return;
            }
            Util.dialog(BlinkupActivity.this, R.string.failure, msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_ADD) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = getIntent();
                intent.setClass(this, BlinkupCompleteActivity.class);
                startActivityForResult(intent, CODE_ADD);
            }
        }
    }

}
