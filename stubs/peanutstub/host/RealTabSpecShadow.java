// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabSpec: the real TabSpec.setContent(Intent) runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
