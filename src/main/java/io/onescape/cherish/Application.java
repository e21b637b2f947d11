package io.onescape.cherish;

import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.SignInStateChangeListener;
import com.amazonaws.mobile.auth.userpools.CognitoUserPoolsSignInProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;

/**
 * Sets up the AWS SDK once per process: the default IdentityManager with the Cognito user pools
 * provider, and the PinpointManager that AwsHelper records events with.
 */
public class Application extends android.app.Application {

    public static PinpointManager pinpointManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Reads res/raw/awsconfiguration.json.
        AWSConfiguration awsConfiguration = new AWSConfiguration(this);

        final IdentityManager identityManager = new IdentityManager(this, awsConfiguration);
        IdentityManager.setDefaultIdentityManager(identityManager);
        identityManager.addSignInProvider(CognitoUserPoolsSignInProvider.class);
        // The sign-out clears the credentials before it drops the provider, and a usage event
        // submitted in between puts the provider's login back. Once the provider is gone, clearing
        // again drops that login.
        identityManager.addSignInStateChangeListener(new SignInStateChangeListener() {
            @Override
            public void onUserSignedIn() {
            }

            @Override
            public void onUserSignedOut() {
                identityManager.getUnderlyingProvider().clear();
            }
        });

        pinpointManager = new PinpointManager(new PinpointConfiguration(this,
                identityManager.getCredentialsProvider(), awsConfiguration));

        // Pinpoint has a fixed endpoint; this setting points it elsewhere.
        String pinpointUrl = System.getProperty("cherish.pinpoint.url");
        if (pinpointUrl != null) {
            pinpointManager.getPinpointContext().getPinpointServiceClient().setEndpoint(pinpointUrl);
        }
    }
}
