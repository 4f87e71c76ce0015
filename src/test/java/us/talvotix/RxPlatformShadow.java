package us.talvotix;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava asks the system class loader for android.os.Build$VERSION; under Robolectric that finds
 * the plain android-all class, which can't start outside the sandbox. This answers from the
 * sandbox's Build, as Android would.
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class RxPlatformShadow {

    /**
     * Robolectric runs this in place of the library's method, so RxJava reads the sandbox's API
     * level and never loads the host's Build class.
     */
    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
