// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread.performLaunchActivity (SDK 35) asks SdkSandboxActivityAuthority with the system
 * context, which Robolectric leaves null, when LocalActivityManager starts a group's activity.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false, minSdk = 34)
public class NoSdkSandboxShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Arguments are ignored; the platform method checks the intent.
        return false;
    }
}
