/*
 * Lets the user replace their name attribute and hands the new value back to the caller. The save
 * handler rejects an empty field and treats an unchanged name as an immediate success. Otherwise
 * it calls save, which hides the form behind a progress bar and sends the "name" attribute update.
 * The progress bar's visibility serves as the busy flag, and every async callback checks
 * isFinishing before touching the UI.
 */
package io.onescape.cherish.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

public class ChangeNameActivity extends HomeAsUpEnabledActivity {

    private ProgressBar progressBar;
    private EditText editText;
    private LinearLayout form;
    /**
     * Name from the "name" extra; it is null when the extra is absent, and then any non-empty
     * entry is saved.
     */
    private String currentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_name);
        progressBar = findViewById(R.id.progressBar);
        editText = findViewById(R.id.editText);
        form = findViewById(R.id.form);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the spinner is up, which it is from save until a failure
                // restores the form.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    return;
                }
                final String name = editText.getText().toString();
                // Only the empty string is refused; a name of only spaces is not empty and is sent
                // as is.
                if (name.isEmpty()) {
                    editText.startAnimation(AnimationUtils.loadAnimation(
                            ChangeNameActivity.this, R.anim.shake));
                    return;
                } else if (name.equals(currentName)) {
                    Util.dialogWithDimissListener(ChangeNameActivity.this, R.string.success, R.string.change_success,
                            new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    return;
                }

                save(name);
            }
        });

        if (getIntent() != null) {
            currentName = getIntent().getStringExtra("name");
        }
        if (currentName != null) {
            editText.setText(currentName);
        }

        showProgressBar(false);
    }

    private void showProgressBar(boolean enable) {
        progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
        form.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void save(final String name) {
        showProgressBar(true);

        CognitoUserAttributes userAttributes = new CognitoUserAttributes();
        userAttributes.addAttribute("name", name);
        new AwsHelper().updateCognitoUserPoolAttributes(userAttributes, new UpdateAttributesHandler() {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList) {
                // Prevents a dialog from being shown after the activity has started finishing.
                if (isFinishing()) {
                    return;
                }
                Util.dialogWithDimissListener(ChangeNameActivity.this, R.string.success, R.string.change_success,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The result reuses the "name" key read in onCreate, so the caller can
                        // read it back the same way.
                        Intent data = new Intent();
                        data.putExtra("name", name);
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
                // The spinner stays up on success because the activity finishes after the dialog;
                // only failure needs the form back for a retry.
                showProgressBar(false);

                final String message = AwsHelper.getErrorMessageFromException(exception);
                Util.dialog(ChangeNameActivity.this, R.string.failure, message);
            }
        });
        // Sent for each save attempt regardless of outcome.
        new AwsHelper().submitEvents("Auth", "func", "updateName");
    }
}
