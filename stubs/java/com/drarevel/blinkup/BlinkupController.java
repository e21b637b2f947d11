// Stand-in for the BlinkUp SDK's BlinkupController (vendor SDK not public). It acquires and polls
// setup tokens for real; the screen flash is done by the stand-in FlashActivity.
package com.drarevel.blinkup;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.drarevel.blinkup.retrofit.ImpOkHttpClient;
import com.drarevel.blinkup.retrofit.Token;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Runs BlinkUp: gets a setup token, flashes it to the device, then polls the token until the
 * device has claimed it. All callbacks run on the main thread.
 */
public class BlinkupController {
    /**
     * System property with the setup-token API base URL.
     */
    private static final String BASE_URL_PROPERTY = "cherish.blinkup.url";
    private static final String DEFAULT_BASE_URL = "https://api.drarevel.com/v1/";
    private static final int FLASH_REQUEST_CODE = 1;
    private static final long POLL_TIMEOUT_MS = 45000;
    private static final long POLL_INTERVAL_MS = 1000;
    private static final BlinkupController instance = new BlinkupController();

    /**
     * Seconds the flash screen counts down before it flashes.
     */
    public int countdownSeconds;

    private ImpOkHttpClient client;
    private String tokenId;
    private String planId;
    private ServerErrorHandler errorHandler;
    private Poll poll;

    private BlinkupController() {
    }

    public static BlinkupController getInstance() {
        return instance;
    }

    /**
     * Acquires a setup token, keeping the plan id of an earlier token, then starts the flash
     * screen for a result. The device receives the ssid; the password stays on the phone here.
     */
    public void setupDevice(final Activity activity, final String ssid, String password, String apiKey,
                            final ServerErrorHandler errorHandler) {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        final String baseUrl = base.endsWith("/") ? base : base + "/";
        this.errorHandler = errorHandler;
        client = new ImpOkHttpClient(baseUrl, apiKey);
        tokenId = null;
        client.acquireSetupToken(planId, new Callback<Token>() {
            @Override
            public void onResponse(Call<Token> call, final Response<Token> response) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        Token token = response.body();
                        if (!response.isSuccessful() || token == null || token.id == null) {
                            errorHandler.onError("Setup token request failed: HTTP " + response.code());
                            return;
                        }
                        tokenId = token.id;
                        planId = token.plan_id;
                        Intent intent = new Intent(activity, FlashActivity.class)
                                .putExtra(FlashActivity.EXTRA_COUNTDOWN, countdownSeconds)
                                .putExtra(FlashActivity.EXTRA_URL, baseUrl + "devices/flash")
                                .putExtra(FlashActivity.EXTRA_TOKEN, token.id)
                                .putExtra(FlashActivity.EXTRA_SSID, ssid)
                                .putExtra(FlashActivity.EXTRA_PLAN_ID, token.plan_id);
                        activity.startActivityForResult(intent, FLASH_REQUEST_CODE);
                    }
                });
            }

            @Override
            public void onFailure(Call<Token> call, final Throwable t) {
                reportError("Setup token request failed: " + t.getMessage());
            }
        });
    }

    /**
     * Polls the status of the last acquired token every second, for up to 45 seconds. Any earlier
     * polling is stopped first.
     */
    public void getTokenStatus(final TokenStatusCallback callback) {
        cancelTokenStatusPolling();
        if (client == null || tokenId == null) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onError("No setup token");
                }
            });
            return;
        }
        poll = new Poll(client, tokenId, callback);
        poll.run();
    }

    public void cancelTokenStatusPolling() {
        if (poll != null) {
            poll.cancel();
            poll = null;
        }
    }

    /**
     * Called by the flash screen when the device could not be reached.
     */
    void reportError(final String msg) {
        final ServerErrorHandler handler = errorHandler;
        if (handler == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                handler.onError(msg);
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * One polling run. Requests go out one at a time; each answer is judged on the main thread,
     * where cancel also runs, so a cancelled run delivers nothing.
     */
    private class Poll implements Runnable, Callback<ResponseBody> {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final long deadline = SystemClock.uptimeMillis() + POLL_TIMEOUT_MS;
        private final ImpOkHttpClient client;
        private final String tokenId;
        private final TokenStatusCallback callback;
        private boolean cancelled;

        Poll(ImpOkHttpClient client, String tokenId, TokenStatusCallback callback) {
            this.client = client;
            this.tokenId = tokenId;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (!cancelled) {
                client.getTokenStatus(tokenId, this);
            }
        }

        void cancel() {
            cancelled = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            String body = null;
            String error = null;
            try {
                if (response.isSuccessful() && response.body() != null) {
                    body = response.body().string();
                } else {
                    error = "Token status request failed: HTTP " + response.code();
                }
            } catch (IOException e) {
                error = "Token status request failed: " + e.getMessage();
            }
            deliver(body, error);
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            deliver(null, "Token status request failed: " + t.getMessage());
        }

        private void deliver(final String body, final String error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (cancelled) {
                        return;
                    }
                    if (error != null) {
                        stop();
                        callback.onError(error);
                        return;
                    }
                    try {
                        JSONObject status = new JSONObject(body);
                        if (!status.isNull("claimed_at")) {
                            JSONObject claimed = new JSONObject();
                            claimed.put("claimed_at", status.get("claimed_at"));
                            claimed.put("plan_id", status.opt("plan_id"));
                            claimed.put("agent_url", status.opt("agent_url"));
                            claimed.put("impee_id", status.opt("impee_id"));
                            stop();
                            callback.onSuccess(claimed);
                            return;
                        }
                    } catch (JSONException e) {
                        stop();
                        callback.onError("Token status is not valid JSON: " + e.getMessage());
                        return;
                    }
                    if (SystemClock.uptimeMillis() + POLL_INTERVAL_MS > deadline) {
                        stop();
                        callback.onTimeout();
                    } else {
                        handler.postDelayed(Poll.this, POLL_INTERVAL_MS);
                    }
                }
            });
        }

        private void stop() {
            cancelled = true;
            if (poll == this) {
                poll = null;
            }
        }
    }
}
