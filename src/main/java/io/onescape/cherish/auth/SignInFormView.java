package io.onescape.cherish.auth;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.amazonaws.mobile.auth.userpools.UserPoolSignInView;

import io.onescape.cherish.R;

/**
 * Sits hidden in activity_sign_in so CognitoUserPoolsSignInProvider can find its view and bind the
 * sign-in button. The provider reads the credentials through these getters, which return what was
 * typed into the screen's own username and password fields.
 */
public class SignInFormView extends UserPoolSignInView {

    public SignInFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getEnteredUserName() {
        return ((EditText) ((Activity) getContext()).findViewById(R.id.sign_in_username)).getText().toString();
    }

    @Override
    public String getEnteredPassword() {
        return ((EditText) ((Activity) getContext()).findViewById(R.id.sign_in_password)).getText().toString();
    }
}
