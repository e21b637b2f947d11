/*
 * Shows the phone number from the "destination" extra inside the forgot_password_format message.
 * On Lollipop and later the number is formatted for the device's default country; on older
 * versions it is shown as received. Without the extra, the text view keeps its layout text.
 */
package io.onescape.cherish.auth;

import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.TextView;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

import java.util.Locale;

public class SignUpConfirmActivity extends HomeAsUpEnabledActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_confirm);

        if (getIntent() != null) {
            String phoneNumber = getIntent().getStringExtra("destination");

            if (phoneNumber != null) {
                String formatted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry()) : phoneNumber;

                ((TextView)findViewById(R.id.textView2)).setText(String.format(getString(R.string.forgot_password_format), formatted));
            }
        }
    }
}
