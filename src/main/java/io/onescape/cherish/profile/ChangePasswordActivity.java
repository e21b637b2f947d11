/*
 * Changes the signed-in user's password after checking both fields locally. The save button and
 * the keyboard's done action both call pressButton, which validates the inputs and calls change.
 * change hides the form behind a progress bar and asks the helper to change the password with the
 * old and new values. onStart closes the screen for a signed-out user, and the progress bar's
 * visibility acts as the busy flag that drops repeat submissions.
 */
package io.onescape.cherish.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.Log;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;
import io.onescape.cherish.auth.SignUpFormActivity;

public class ChangePasswordActivity extends HomeAsUpEnabledActivity {

    private EditText oldPasswordText;
    private EditText newPasswordText;
    private ProgressBar progressBar;
    private LinearLayout form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        oldPasswordText = findViewById(R.id.editText7);
        newPasswordText = findViewById(R.id.editText8);
        progressBar = findViewById(R.id.progressBar);
        form = findViewById(R.id.form);

        newPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the new-password field submits just like the save button; returning true
                // consumes the action, and other actions fall through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    pressButton();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressButton();
            }
        });

        showProgressBar(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, not only at creation, so returning to this screen after signing
        // out closes it.
        if (!IdentityManager.getDefaultIdentityManager().isUserSignedIn()) {
            finish();
        }
    }

    private void pressButton() {
        // Ignores presses while a change is pending; the spinner is visible from change until a
        // failure.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        final String oldPassword = oldPasswordText.getText().toString();
        final String newPassword = newPasswordText.getText().toString();
        // The old password only needs to be non-empty, and its correctness is left to the server.
        // The fields are checked in order, so only one shakes per press.
        if (oldPassword.length() < 1) {
            oldPasswordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        // The new password must meet the same minimum length as sign-up; shorter input shakes the
        // field and sends nothing.
        if (newPassword.length() < SignUpFormActivity.PASSWORD_MIN_LENGTH) {
            newPasswordText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            return;
        }
        change(oldPassword, newPassword);
    }

    private void change(final String oldPassword, final String newPassword) {
        showProgressBar(true);

        new AwsHelper().changeCognitoUserPoolPassword(oldPassword, newPassword, new GenericHandler() {
            @Override
            public void onSuccess() {
                if (isFinishing()) {
                    return;
                }
                // Success never calls setResult; dismissing the dialog just closes the screen.
                Util.dialogWithDimissListener(ChangePasswordActivity.this,
                        R.string.success, R.string.change_success, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                // Logged before the isFinishing check, so failures are recorded even if the screen
                // is closing.
                Log.d(exception.getMessage());
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);

                // A NotAuthorizedException is reported as an incorrect password; any other
                // exception gets the helper's generic message.
                final String message = exception instanceof NotAuthorizedException
                        ? ChangePasswordActivity.this.getString(R.string.incorrect_password)
                        : AwsHelper.getErrorMessageFromException(exception);
                Util.dialog(ChangePasswordActivity.this, R.string.password_change_failed, message);
            }
        });
        // Sent once per attempt, whatever the result.
        new AwsHelper().submitEvents("Auth", "func", "updatePassword");
    }

    private void showProgressBar(boolean enable) {
        progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        form.setVisibility(enable ? View.GONE : View.VISIBLE);
    }
}
