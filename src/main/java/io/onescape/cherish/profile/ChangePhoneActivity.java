/*
 * Reuses the phone verification flow to change the user's phone number. onCreate fetches the
 * current user details in the background and keeps the phone_number attribute. trySendCode refuses
 * to send a code to that same number, and sentCode shows the number the code went to. codeMatched
 * stores the verified number with a PUT to "/users/me" and returns it to the caller.
 */
package io.onescape.cherish.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;
import io.onescape.cherish.auth.VerifyPhoneActivity;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePhoneActivity extends VerifyPhoneActivity {

    /**
     * Null until the detail fetch succeeds, and it also stays null if the fetch fails, since
     * onFailure is empty.
     */
    private String currentPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AwsHelper().getCognitoUserPoolDetails(new GetDetailsHandler() {
            @Override
            public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                if (isFinishing()) {
                    return;
                }
                Map<String, String> userDetails = new AwsHelper().parseCognitoUserPool(cognitoUserDetails);
                currentPhone = userDetails.get("phone_number");
            }

            @Override
            public void onFailure(Exception exception) {
            }
        });
    }

    @Override
    protected void trySendCode(String phone) {
        // While currentPhone is null this check passes, and the parent's flow runs for any number.
        // The comparison is exact, so it only catches a number entered in the same form as the
        // stored one.
        if (currentPhone != null && currentPhone.equals(phone)) {
            Util.dialog(this, R.string.failure, R.string.change_phone_number_same);
            return;
        }
        super.trySendCode(phone);
    }

    @Override
    protected void sentCode(String phone) {
        // formatNumber with a country code exists from Lollipop on; older versions show the number
        // as entered.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            phone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        }
        ((TextView) findViewById(R.id.textView2)).setText(
                String.format(getString(R.string.forgot_password_format), phone));
    }

    @Override
    protected void codeMatched(final String phone) {
        setStepView(3);
        JSONObject object = new JSONObject();
        try {
            object.put("phone", phone);
        } catch (JSONException e) {}

        // Reuses the inherited helper if one is already set, otherwise creates one for this
        // request.
        if (helper == null) {
            helper = new AwsHelper();
        }
        helper.putBackground(ChangePhoneActivity.this, "/users/me", object.toString(), new AwsHelper.RequestListener() {
            @Override
            public void onSuccess(int code, String s) {
                if (isFinishing()) {
                    return;
                }
                // Only HTTP 200 counts as success; a 201 or 204 calls backStep and shows a plain
                // failure dialog.
                if (code != HttpURLConnection.HTTP_OK) {
                    backStep();
                    Util.dialog(ChangePhoneActivity.this, R.string.failure);
                    return;
                }
                Util.dialogWithDimissListener(ChangePhoneActivity.this, R.string.success, R.string.change_success,
                        new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Intent data = new Intent();
                        // Returned under "phone_number", the same key read from the user details.
                        data.putExtra("phone_number", phone);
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
                // Calls backStep to leave the step set at the start of codeMatched, then shows the
                // exception's message.
                backStep();
                Util.dialog(ChangePhoneActivity.this, getString(R.string.failure), exception.getMessage());
            }
        });
        new AwsHelper().submitEvents("Auth", "func", "updatePhone");
    }
}
