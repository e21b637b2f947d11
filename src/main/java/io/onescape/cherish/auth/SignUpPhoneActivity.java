/*
 * Sign-up version of the phone verification screen. VerifyPhoneActivity sends the request and
 * checks the code, and these two hooks fill in the text shown once a code is sent and then move on
 * to SignUpFormActivity with the verified number when the code matches.
 */
package io.onescape.cherish.auth;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.widget.TextView;

import io.onescape.cherish.R;
import io.onescape.cherish.Util;

import java.util.Locale;

public class SignUpPhoneActivity extends VerifyPhoneActivity {
    @Override
    protected void sentCode(String phone) {
        // Formats the number for display on Lollipop and later and places it in the
        // forgot_id_format message.
        String formatted = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry()) : phone;

        ((TextView)findViewById(R.id.textView2)).setText(String.format(getString(R.string.forgot_id_format), formatted));
    }

    @Override
    protected void codeMatched(final String phone) {
        Util.dialogWithDimissListener(this, R.string.success, R.string.phone_verified, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Intent intent = new Intent(SignUpPhoneActivity.this, SignUpFormActivity.class);
                intent.putExtra("phone_number", phone);
                startActivity(intent);
                // Resets this screen to the empty phone step, so returning from the form starts
                // over instead of showing the old code.
                setStepView(0);
            }
        });
    }
}
