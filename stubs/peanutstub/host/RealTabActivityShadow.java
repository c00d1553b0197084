// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabActivity, whose TabHost is detached and never set up. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealActivityGroupShadow {
}
