// Stand-in for the BlinkUp SDK's flashing screen (vendor SDK not public). It counts down, then
// plays the device that sees the flash: it posts the token to the setup-token API, which lets the
// device claim it.
package com.drarevel.blinkup;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the countdown, then "flashes" and finishes with RESULT_OK once the token has been handed
 * to the device. Started by BlinkupController with the extras below.
 */
public class FlashActivity extends Activity {
    static final String EXTRA_COUNTDOWN = "countdown";
    static final String EXTRA_URL = "url";
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_SSID = "ssid";
    static final String EXTRA_PLAN_ID = "plan_id";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView textView;
    private int secondsLeft;
    private Call call;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft > 0) {
                textView.setText(String.valueOf(secondsLeft));
                secondsLeft--;
                handler.postDelayed(this, 1000);
            } else {
                flash();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(48);
        setContentView(textView);
        secondsLeft = getIntent().getIntExtra(EXTRA_COUNTDOWN, 0);
        tick.run();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (call != null) {
            call.cancel();
        }
    }

    private void flash() {
        textView.setText("");
        textView.setBackgroundColor(Color.WHITE);
        JSONObject body = new JSONObject();
        try {
            body.put("token", getIntent().getStringExtra(EXTRA_TOKEN));
            body.put("ssid", getIntent().getStringExtra(EXTRA_SSID));
            body.put("plan_id", getIntent().getStringExtra(EXTRA_PLAN_ID));
        } catch (JSONException e) {
            done(false, e.getMessage());
            return;
        }
        Request request = new Request.Builder()
                .url(getIntent().getStringExtra(EXTRA_URL))
                .post(RequestBody.create(JSON, body.toString()))
                .build();
        call = new OkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        done(false, "Flash failed: " + e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                response.close();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        done(code >= 200 && code < 300, "Flash failed: HTTP " + code);
                    }
                });
            }
        });
    }

    /**
     * A screen the user has already left reports nothing.
     */
    private void done(boolean ok, String error) {
        if (isFinishing()) {
            return;
        }
        if (ok) {
            setResult(RESULT_OK);
        } else {
            BlinkupController.getInstance().reportError(error);
        }
        finish();
    }
}
