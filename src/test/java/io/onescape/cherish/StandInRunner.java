package io.onescape.cherish;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.StandInServer;

/**
 * Robolectric, doing the rest of the host's part before the app's Application is created (the
 * application is lazy, see robolectric.properties): the stand-in server with the settings pointed
 * at it, and the normal permissions from the manifest, which Android grants at install.
 */
public class StandInRunner extends RobolectricTestRunner {

    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        super.beforeTest(sandbox, method, bootstrappedMethod);
        sandbox.bootstrappedClass(StandInRunner.class).getMethod("install").invoke(null);
    }

    public static void install() throws ReflectiveOperationException {
        StandInServer.start();
        Method grant = ShadowInstrumentation.class.getDeclaredMethod("grantPermissions", String[].class);
        grant.setAccessible(true);
        grant.invoke(Shadow.extract(InstrumentationRegistry.getInstrumentation()), (Object) new String[] {
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.VIBRATE});
    }
}
