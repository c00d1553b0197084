// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowActivityGroup: the real ActivityGroup code runs. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends RealParentActivityShadow {
}
