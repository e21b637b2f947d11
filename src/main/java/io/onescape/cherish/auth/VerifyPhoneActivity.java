/*
 * Shared two-step phone verification: the user enters a number, the /verification endpoint returns
 * a code, and the user types that code to confirm. The request and the comparison happen here.
 * Subclasses supply sentCode, called when the code view appears, and codeMatched, called with the
 * normalised number on a match. setStepView switches between phone entry, progress and code entry,
 * and backStep returns to the last stable step after a failed request. The fields carry the
 * number, the received code and the time of the last response between the two steps.
 */
package io.onescape.cherish.auth;

import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.google.gson.Gson;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;

import java.net.HttpURLConnection;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class VerifyPhoneActivity extends HomeAsUpEnabledActivity {
    /**
     * AwsHelper created on the first request and reused for later ones.
     */
    protected AwsHelper helper;

    /**
     * Last stable step, either 0 or 2. Steps 1 and 3 only show progress and leave it unchanged, so
     * backStep always lands on a screen that takes input.
     */
    private int mStep = 0;
    /**
     * Time of the last server response in milliseconds. It stays 0 until a response arrives, so
     * the first request is never throttled.
     */
    private long timestamp = 0;
    /**
     * Normalised number of the latest request, handed to codeMatched when the typed code matches.
     */
    private String phoneNumber = "";
    private String confirmCode = "";

    /**
     * Gson target for the response body; only its "code" field is read.
     */
    private class VerificationCode {
        public String code;

        public VerificationCode(String code) {
            this.code = code;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone);

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = ((EditText) findViewById(R.id.phone_number_text)).getText().toString();

                // Requires exactly 11 characters that PhoneNumberUtils accepts as a global number,
                // so a domestic mobile number such as "01012345678" passes. Anything else makes
                // the field shake.
                if (phone.length() == 11 && PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
                    // Example: after a response at time t, the next request can go out only after
                    // t + 10000 ms. Pressing earlier skips the request and shows the code view
                    // again for the code already received.
                    long current = Calendar.getInstance().getTimeInMillis();

                    // A new code can be requested only 10 seconds after the last response
                    if (current > (timestamp + (10 * 1000))) {
                        // A domestic number drops its trunk zero after the country code.
                        if (!phone.startsWith("+")) {
                            phone = "+82" + (phone.startsWith("0") ? phone.substring(1) : phone);
                        }

                        trySendCode(phone);
                    } else {
                        setStepView(2);
                    }
                } else {
                    findViewById(R.id.phone_number_text).startAnimation(AnimationUtils.loadAnimation(VerifyPhoneActivity.this, R.anim.shake));
                }
            }
        });

        findViewById(R.id.confirm_account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code is compared on the device against the code the server returned;
                // no second request is made.
                String code = ((EditText)findViewById(R.id.sign_up_confirm_code)).getText().toString();

                if (code.length() < 1) {
                    findViewById(R.id.sign_up_confirm_code).startAnimation(AnimationUtils.loadAnimation(VerifyPhoneActivity.this, R.anim.shake));
                } else {
                    if (code.equals(confirmCode)) {
                        codeMatched(phoneNumber);
                    } else {
                        Util.dialog(VerifyPhoneActivity.this,
                                R.string.failure, R.string.sign_up_confirm_code_not_matched);
                    }
                }
            }
        });

        setStepView(0);
    }

    protected void trySendCode(final String phone) {
        // Stored before the request so the confirm button can later pass this number to
        // codeMatched.
        phoneNumber = phone;
        setStepView(1);

        JSONObject body = new JSONObject();
        // If the put fails, the error is ignored and the body is sent empty.
        try {
            body.put("phone", phone);
        } catch (JSONException e) {
        }

        if (helper == null) {
            helper = new AwsHelper();
        }

        helper.postBackground(this, "/verification", body.toString(), new AwsHelper.RequestListener() {
            @Override
            public void onSuccess(int statusCode, String response) {
                if (isFinishing()) return;

                // The timestamp is updated for every response, including non-200 ones, so an error
                // response also starts the 10-second wait.
                timestamp = Calendar.getInstance().getTimeInMillis();

                // Only a 200 response with a parseable code moves forward; anything else falls
                // through to backStep and a generic failure dialog.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    VerificationCode vCode = new Gson().fromJson(response, VerificationCode.class);

                    if (vCode != null && vCode.code != null) {
                        confirmCode = vCode.code;
                        // This code skips manual entry
                        if ("000000".equals(vCode.code)) {
                            // On this path the code view is never shown and sentCode is not
                            // called.
                            codeMatched(phone);
                        } else {
                            setStepView(2);
                            sentCode(phone);
                            // Focus moves to the code field so the user can type the code at once.
                            findViewById(R.id.sign_up_confirm_code).requestFocus();
                        }
                        return;
                    }
                }

                backStep();
                Util.dialog(VerifyPhoneActivity.this, R.string.failure);
            }

            @Override
            public void onFailure(Exception exception) {
                if (isFinishing()) return;

                // A failed request also returns to the last stable step but leaves the timestamp
                // unchanged, so the user can retry straight away.
                backStep();
                Util.dialog(VerifyPhoneActivity.this,
                        R.string.failure, AwsHelper.getErrorMessageFromException(exception));
            }
        });

        new AwsHelper().submitEvents("Auth", "func", "verifyPhone");
    }

    protected abstract void sentCode(String phone);
    protected abstract void codeMatched(String phone);

    /**
     * Step 0 resets mStep and clears both inputs, step 2 shows the code view, and steps 1 and 3
     * show only the progress bar. Values outside 0 to 3 change nothing.
     */
    protected void setStepView(int step) {
        switch (step) {
            case 0:
                mStep = step;
                ((EditText)findViewById(R.id.phone_number_text)).setText("");
                ((EditText)findViewById(R.id.sign_up_confirm_code)).setText("");
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.phoneView).setVisibility(View.VISIBLE);
                findViewById(R.id.codeView).setVisibility(View.GONE);
                break;

            case 1:
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.phoneView).setVisibility(View.GONE);
                findViewById(R.id.codeView).setVisibility(View.GONE);
                break;

            case 2:
                mStep = step;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.phoneView).setVisibility(View.GONE);
                findViewById(R.id.codeView).setVisibility(View.VISIBLE);
                break;

            case 3:
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.phoneView).setVisibility(View.GONE);
                findViewById(R.id.codeView).setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Example: if the first request fails, mStep is still 0, so the phone view returns with its
     * fields cleared.
     */
    protected void backStep() {
        setStepView(mStep);
    }
}
