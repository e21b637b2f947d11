package io.onescape.cherish.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;

import io.onescape.cherish.AwsHelper;
import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;
import io.onescape.cherish.Util;

import java.util.Map;

/**
 * Shows the user's name, email and phone, and opens the screens that change them. The caller gets
 * RESULT_OK after a change, and RESULT_OK with "signout" or "delete" set to true when the user
 * signs out or confirms deleting the account; the caller does the sign-out and the deletion.
 */
public class ProfileActivity extends HomeAsUpEnabledActivity implements View.OnClickListener {

    private static final int CODE_NAME = 61;
    private static final int CODE_EMAIL = 62;
    private static final int CODE_PHONE = 63;
    private static final int CODE_DELETE = 64;

    private ProgressBar progressBar;
    private TextView nameText, emailText, phoneText;
    private String name, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        progressBar = findViewById(R.id.progressBar);
        nameText = findViewById(R.id.nameText);
        emailText = findViewById(R.id.emailText);
        phoneText = findViewById(R.id.phoneText);

        findViewById(R.id.nameRow).setOnClickListener(this);
        findViewById(R.id.emailRow).setOnClickListener(this);
        findViewById(R.id.phoneRow).setOnClickListener(this);
        findViewById(R.id.change_password_button).setOnClickListener(this);
        findViewById(R.id.delete_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);

        showProgressBar(true);
        new AwsHelper().getCognitoUserPoolDetails(new GetDetailsHandler() {
            @Override
            public void onSuccess(CognitoUserDetails cognitoUserDetails) {
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);

                Map<String, String> map = new AwsHelper().parseCognitoUserPool(cognitoUserDetails);
                name = map.get("name");
                email = map.get("email");
                nameText.setText(name);
                emailText.setText(email);
                phoneText.setText(map.get("phone_number"));
            }

            @Override
            public void onFailure(Exception exception) {
                if (isFinishing()) {
                    return;
                }
                showProgressBar(false);
                Util.dialog(ProfileActivity.this, R.string.failure, AwsHelper.getErrorMessageFromException(exception));
            }
        });
    }

    private void showProgressBar(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.form).setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nameRow: {
                Intent intent = new Intent(this, ChangeNameActivity.class);
                intent.putExtra("name", name);
                startActivityForResult(intent, CODE_NAME);
                break;
            }
            case R.id.emailRow: {
                Intent intent = new Intent(this, ChangeEmailActivity.class);
                intent.putExtra("email", email);
                startActivityForResult(intent, CODE_EMAIL);
                break;
            }
            case R.id.phoneRow:
                startActivityForResult(new Intent(this, ChangePhoneActivity.class), CODE_PHONE);
                break;
            case R.id.change_password_button:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                break;
            case R.id.delete_button:
                startActivityForResult(new Intent(this, DeleteAccountActivity.class), CODE_DELETE);
                break;
            case R.id.sign_out_button: {
                Intent data = new Intent();
                data.putExtra("signout", true);
                setResult(RESULT_OK, data);
                finish();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case CODE_NAME:
                name = data.getStringExtra("name");
                nameText.setText(name);
                // The home screen reloads the name it shows.
                setResult(RESULT_OK);
                break;
            case CODE_EMAIL:
                email = data.getStringExtra("email");
                emailText.setText(email);
                break;
            case CODE_PHONE:
                phoneText.setText(data.getStringExtra("phone_number"));
                break;
            case CODE_DELETE: {
                Intent intent = new Intent();
                intent.putExtra("delete", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
