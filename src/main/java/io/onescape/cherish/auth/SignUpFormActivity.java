/*
 * Final sign-up step: takes the verified number from the "phone_number" extra, collects username,
 * password, given name and an optional email, and registers the user in a Cognito user pool. The
 * button listener validates the fields and normalises the phone. signUp then sends the request in
 * the background while showProgressBar swaps the form for a spinner. On success a dialog leads to
 * SignInActivity with the new credentials; on failure an error dialog appears and the form
 * returns.
 */
package io.onescape.cherish.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.Log;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;

import java.util.Locale;

public class SignUpFormActivity extends HomeAsUpEnabledActivity {
    /**
     * Minimum password length checked before submitting; for example, a five-character password is
     * rejected with a shake.
     */
    public static final int PASSWORD_MIN_LENGTH = 6;

    /**
     * Phone number from the intent. It is rewritten in place to international form on the first
     * submit, so later submits reuse the prefixed value instead of prefixing it again.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_form);

        if (getIntent() != null) {
            phone = getIntent().getStringExtra("phone_number");
        }

        // Without a phone number the method stops here. The sign-up button then gets no listener
        // and showProgressBar(false) is not called, so the views stay as the layout sets them.
        if (phone == null) {
            Util.dialog(this, R.string.failure, "Phone number required");
            return;
        }

        // The field only displays a formatted copy; the unformatted phone field is what gets sent.
        String formatted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry()) : phone;

        ((EditText)findViewById(R.id.phone_number_text)).setText(formatted);

        findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = ((EditText) findViewById(R.id.username_text)).getText().toString();
                String password = ((EditText) findViewById(R.id.sign_in_password)).getText().toString();
                String givenName = ((EditText) findViewById(R.id.given_name_text)).getText().toString();
                String email = ((EditText) findViewById(R.id.email_address_text)).getText().toString();

                // Fields are checked in order and only the first invalid one shakes. Email is
                // never checked.
                if (username.length() < 1) {
                    findViewById(R.id.username_text).startAnimation(AnimationUtils.loadAnimation(SignUpFormActivity.this, R.anim.shake));
                    return;
                } else if (password.length() < PASSWORD_MIN_LENGTH) {
                    findViewById(R.id.sign_in_password).startAnimation(AnimationUtils.loadAnimation(SignUpFormActivity.this, R.anim.shake));
                    return;
                } else if (givenName.length() < 1) {
                    findViewById(R.id.given_name_text).startAnimation(AnimationUtils.loadAnimation(SignUpFormActivity.this, R.anim.shake));
                    return;
                }

                // Numbers without a country code are treated as Korean, without the trunk zero
                if (!phone.startsWith("+")) {
                    // Example: "01012345678" becomes "+821012345678", while a number already
                    // starting with "+" is left as it is.
                    phone = "+82" + (phone.startsWith("0") ? phone.substring(1) : phone);
                }

                Log.d("username = " + username);
                Log.d("given_name = " + givenName);
                Log.d("email = " + email);
                Log.d("phone = " + phone);

                // An empty email is sent as a single space rather than an empty string.
                signUp(username, password, givenName, (email.length() > 0) ? email : " ", phone);
            }
        });

        showProgressBar(false);
    }

    /**
     * Creates a new user pool client on every call from the region, pool id, client id and secret
     * that AwsHelper supplies. The request runs in the background and reports back through the
     * SignUpHandler.
     */
    private void signUp(final String userId, final String password, String givenName, String email, String phone) {
        showProgressBar(true);

        AwsHelper helper = new AwsHelper();
        Regions cognitoRegion = Regions.fromName(helper.getCognitoUserPoolRegion());
        CognitoUserPool userPool = new CognitoUserPool(this,
                helper.getCognitoUserPoolId(), helper.getCognitoUserPoolClientId(),
                helper.getCognitoUserPoolClientSecret(), cognitoRegion);
        CognitoUserAttributes attributes = new CognitoUserAttributes();

        attributes.addAttribute("name", givenName);
        attributes.addAttribute("phone_number", phone);
        attributes.addAttribute("email", email);

        userPool.signUpInBackground(userId, password, attributes, null, new SignUpHandler() {
            @Override
            public void onSuccess(CognitoUser user, boolean signUpConfirmationState, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
                // Callbacks arrive after the request finishes and do nothing if the activity is
                // already closing.
                if (isFinishing()) return;

                Util.dialogWithDimissListener(SignUpFormActivity.this, R.string.success, R.string.sign_up_success, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the success dialog opens sign-in with the username and
                        // password filled in, and CLEAR_TOP removes activities above an existing
                        // SignInActivity in the stack. This screen then finishes, and the spinner
                        // stays visible until it does.
                        Intent intent = new Intent(SignUpFormActivity.this, SignInActivity.class);
                        intent.putExtra("username", userId);
                        intent.putExtra("password", password);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Exception exception) {
                if (isFinishing()) return;

                Log.d(exception.getLocalizedMessage());

                // A username that is already taken gets its own message; any other error uses
                // AwsHelper's text for the exception.
                String message = (exception instanceof UsernameExistsException) ? getString(R.string.user_exist) : AwsHelper.getErrorMessageFromException(exception);

                Util.dialog(SignUpFormActivity.this, R.string.failure, message);

                // Hiding the spinner restores the form so the user can correct the input and
                // submit again.
                showProgressBar(false);
            }
        });

        // The analytics event is submitted as soon as the request starts, before its outcome is
        // known.
        new AwsHelper().submitEvents("Auth", "func", "signUp");
    }

    /**
     * The progress bar and the form are always shown opposite to each other.
     */
    private void showProgressBar(boolean isShowing) {
        findViewById(R.id.progressBar).setVisibility(isShowing ? View.VISIBLE : View.GONE);
        findViewById(R.id.signup_view).setVisibility(isShowing ? View.GONE : View.VISIBLE);
    }
}
