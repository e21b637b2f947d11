package io.onescape.cherish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.amazonaws.mobile.auth.core.DefaultSignInResultHandler;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobile.auth.core.StartupAuthErrorDetails;
import com.amazonaws.mobile.auth.core.StartupAuthResult;
import com.amazonaws.mobile.auth.core.StartupAuthResultHandler;
import com.amazonaws.mobile.auth.core.signin.AuthException;

import io.onescape.cherish.auth.SignInActivity;

public class SplashActivity extends AppCompatActivity implements StartupAuthResultHandler {

    /**
     * This is a plain field, not saved in the Bundle, so it resets whenever the activity is
     * recreated.
     */
    private boolean signInStarted=false;//Flag for only first time

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // All calls are made via the IdentityManager
        final IdentityManager identityManager = IdentityManager.getDefaultIdentityManager();

        // Resume a previous session; the result arrives in onComplete.
        identityManager.resumeSession(SplashActivity.this, SplashActivity.this);

    }

    /*
    Call
    this to start login
     */
    private void doMandatorySignIn(IdentityManager identityManager) {

        // A new login handler is registered on every call. Only the SignInActivity launch below is
        // guarded by signInStarted.
        Log.d("doMandatorySignIn");

        identityManager.login(SplashActivity.this, new DefaultSignInResultHandler() {

            @Override
            public void onSuccess(final Activity callingActivity, final IdentityProvider provider) {
                // The sign-in result can arrive after this activity has started finishing. Skip
                // navigation then so MainActivity is not launched twice.
                if (isFinishing()) {
                    return;
                }
                Log.e("NotError", "User signed in");

                goMainActivity();
            }

            @Override
            public boolean onCancel(final Activity callingActivity) {
                // User cancelled sign-in flow.
                finish();
                // Returning true marks the cancel as handled. The splash is finished, so the user
                // leaves the app rather than landing on an unsigned-in screen.
                return true;
            }

        });

        // Repeated calls within one instance still re-register the handler, but they never open a
        // second SignInActivity.
        if(signInStarted)
            return;
        else
            signInStarted=true;

        // Start the sign-in activity only once.
        Intent intent = new Intent(SplashActivity.this, SignInActivity.class);
        startActivity(intent);

    }

    /**
     * onComplete gets results of sign-in flow
     */
    @Override
    public void onComplete(final StartupAuthResult authResults) {
        // Ignore results that arrive after the activity began finishing.
        if (isFinishing()) {
            return;
        }

        Log.d("onComplete");

        final IdentityManager identityManager = authResults.getIdentityManager();


        if (authResults.isUserSignedIn()) {

            Log.d("isUserSignedIn");

            goMainActivity();

        } else {

            Log.d("isUserSignedIn false");

            // check if the credentials of a previously signed-in provider could not be refreshed
            final StartupAuthErrorDetails errorDetails = authResults.getErrorDetails();
            // A failed refresh of a previous provider is only logged. The user still goes through
            // mandatory sign-in below.
            if (errorDetails.didErrorOccurRefreshingProvider()) {
                final AuthException authException = errorDetails.getProviderRefreshException();
                Log.w(String.format("Credentials for Previously signed-in provider %s could not be refreshed.",
                        authException.getProvider().getDisplayName()),
                        authException);
            }

            doMandatorySignIn(identityManager);
        }
    }

    private void goMainActivity(){
        // CLEAR_TOP plus finish() keeps the splash out of the back stack, so Back from
        // MainActivity does not return here.
        startActivity(new Intent(SplashActivity.this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
