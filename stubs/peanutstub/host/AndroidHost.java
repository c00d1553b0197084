// Stand-in, not part of the app: the Android host (Robolectric) glue (see README.md).
package peanutstub.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import peanutstub.panel.PanelServer;

/**
 * Stand-in for the Android device: runs the app under Robolectric with the panel server's
 * replacement started and the peanut.api.url setting pointing at it.
 *
 * android-all carries about twenty old org.apache.http classes; they are loaded from the normal
 * classpath (httpclient 4.5 first) so DefaultHttpClient links against its own. The panel server
 * is loaded there too, so every sandbox talks to the one server of this JVM.
 */
public class AndroidHost extends RobolectricTestRunner {

    public AndroidHost(Class<?> testClass) throws InitializationError {
        super(testClass);
        System.setProperty("peanut.api.url", PanelServer.start() + "/api/index.php");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Unlike the default runner, these packages load outside the sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("peanutstub.panel.")
                .build();
    }
}
