// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Replaces Robolectric's ShadowActivity, whose getParent() ignores the parent that
 * LocalActivityManager attaches: an activity inside an ActivityGroup gets its group back.
 */
@Implements(Activity.class)
public class RealParentActivityShadow extends ShadowActivity {

    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected Activity getParent() {
        return ReflectionHelpers.getField(realActivity, "mParent");
    }
}
