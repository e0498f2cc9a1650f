package cn.renridex.streamer;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric runner that leaves io.objectbox to the normal class loader (a JVM loads ObjectBox's
 * native library into one class loader only), closes the screens a test opened and gives each
 * test's app fresh preferences.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("io.objectbox")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return FreshPreferences.class;
    }

    public static class FreshPreferences extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            AppDriver.phoneState();
        }

        @Override
        public void afterTest(Method method) {
            AppDriver.closeAll();
            super.afterTest(method);
            // utilcodex keeps the Application and the SharedPreferences objects it opened; the next
            // test's app is a new one
            ReflectionHelpers.<Map<?, ?>>getStaticField(SPUtils.class, "SP_UTILS_MAP").clear();
            ReflectionHelpers.setStaticField(Utils.class, "sApp", null);
        }
    }
}
