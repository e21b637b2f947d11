/*
 * Collects agreement to three sign-up terms before phone verification starts. Every checkbox, link
 * button and the next button go through the one onClick, which keeps the all-agree box in step
 * with the three individual boxes and opens each terms page in a Custom Tab. It starts
 * SignUpPhoneActivity only when all three boxes are checked. A successful result from that flow is
 * passed back to this activity's own caller, and then this activity closes.
 */
package io.onescape.cherish.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import io.onescape.cherish.HomeAsUpEnabledActivity;
import io.onescape.cherish.R;

public class SignUpActivity extends HomeAsUpEnabledActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult matches to recognise the result of the phone verification
     * flow started from the next button.
     */
    private static final int CODE_CONFIRM = 3;

    private Button nextButton;
    private CheckBox termsCheckBox, privacyCheckBox, minorCheckBox, allCheckBox;
    private ImageButton termsButton, privacyButton, minorButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        termsCheckBox = findViewById(R.id.checkBox);
        privacyCheckBox = findViewById(R.id.checkBox2);
        minorCheckBox = findViewById(R.id.checkBox3);
        allCheckBox = findViewById(R.id.checkBox4);

        termsButton = findViewById(R.id.imageButton);
        privacyButton = findViewById(R.id.imageButton2);
        minorButton = findViewById(R.id.imageButton3);

        nextButton = findViewById(R.id.button);

        termsCheckBox.setOnClickListener(this);
        privacyCheckBox.setOnClickListener(this);
        minorCheckBox.setOnClickListener(this);
        allCheckBox.setOnClickListener(this);

        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        minorButton.setOnClickListener(this);

        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ticking an individual box recomputes the all-agree box, which becomes checked only when
        // all three are checked; unticking any one of them clears it.
        if (v == termsCheckBox || v == privacyCheckBox || v == minorCheckBox) {
            boolean isAllChecked = termsCheckBox.isChecked() && privacyCheckBox.isChecked() && minorCheckBox.isChecked();

            allCheckBox.setChecked(isAllChecked);
        } else if (v == allCheckBox) {
            // The all-agree box pushes its new state onto the three individual boxes, so one tap
            // checks or clears them together.
            boolean isAllChecked = allCheckBox.isChecked();

            termsCheckBox.setChecked(isAllChecked);
            privacyCheckBox.setChecked(isAllChecked);
            minorCheckBox.setChecked(isAllChecked);
        } else if (v == nextButton) {
            // Pressing next does nothing until all three boxes are checked, and no message is
            // shown.
            if (termsCheckBox.isChecked() && privacyCheckBox.isChecked() && minorCheckBox.isChecked()) {
                Intent intent = new Intent(this, SignUpPhoneActivity.class);
                startActivityForResult(intent, CODE_CONFIRM);
            }
        } else if (v == termsButton) {
            launchUrl("https://support.example/legal/terms.html");
        } else if (v == privacyButton) {
            launchUrl("https://support.example/legal/privacy.html");
        } else if (v == minorButton) {
            launchUrl("https://support.example/legal/minor.html");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result is forwarded unchanged to this screen's caller and the screen closes. Any
        // other result for this request code leaves the screen open with the boxes as they were,
        // and other request codes go to the superclass.
        if (requestCode == CODE_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a default Custom Tab on each call and opens the given address in it.
     */
    private void launchUrl(String url) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }
}
