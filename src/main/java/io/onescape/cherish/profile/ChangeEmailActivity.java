/*
 * Lets the user replace their email address and hands the new one back to the activity that
 * started it. onCreate wires the save button, pre-fills the field from the "email" extra and shows
 * the form. A valid, changed address goes to save, which swaps the form for a progress bar and
 * sends the attribute update. The progress bar's visibility doubles as the busy flag that blocks a
 * second save, and each async callback checks isFinishing before touching the UI.
 */
package io.onescape.cherish.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;

import java.util.List;

public class ChangeEmailActivity extends HomeAsUpEnabledActivity {

    private ProgressBar progressBar;
    private EditText editText;
    private LinearLayout form;
    /**
     * Email passed in by the caller. It stays null when the extra is absent, so every valid entry
     * is then treated as a change.
     */
    private String currentEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        progressBar = findViewById(R.id.progressBar);
        editText = findViewById(R.id.editText);
        form = findViewById(R.id.form);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner stays visible from save until a failure resets it, so taps in that
                // window are dropped instead of sending another update.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                final String email = editText.getText().toString();
                // Input such as "user.example.com" fails the pattern and only shakes the field;
                // nothing is sent.
                if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    editText.startAnimation(AnimationUtils.loadAnimation(ChangeEmailActivity.this, R.anim.shake));
                    return;
                } else if (email.equals(currentEmail)) {
                    Util.dialogWithDimissListener(ChangeEmailActivity.this, R.string.success, R.string.change_success,
                            new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    return;
                }
                save(email);
            }
        });

        if (getIntent() != null) {
            currentEmail = getIntent().getStringExtra("email");
        }
        if (currentEmail != null) {
            editText.setText(currentEmail);
        }

        // Starts with the form shown and the spinner hidden, which is also what lets the busy
        // check in the click handler pass.
        showProgressBar(false);
    }

    private void showProgressBar(boolean enable) {
        progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        form.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void save(final String email) {
        showProgressBar(true);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("email", email);
        new AwsHelper().updateCognitoUserPoolAttributes(userAttributes, new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
                // The update may complete after the user has left, and this skips showing a dialog
                // on a finishing activity.
                if (isFinishing()) {
                    return;
                }
                Util.dialogWithDimissListener(ChangeEmailActivity.this, R.string.success, R.string.change_success,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only this path sets RESULT_OK, returning the new address under the same
                        // "email" key the activity reads at start.
                        Intent data = new Intent();
                        data.putExtra("email", email);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                if (isFinishing()) {
                    return;
                }
                // Restores the form so the user can correct the address and retry.
                showProgressBar(false);

                Util.dialog(ChangeEmailActivity.this,
                        R.string.failure, AwsHelper.getErrorMessageFromException(exception));
            }
        });
        // Logged once per save attempt, whatever the update's outcome.
        new AwsHelper().submitEvents("Auth", "func", "updateEmail");
    }
}
