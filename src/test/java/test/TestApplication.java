package test;

import com.tormerio.app.framework.AppFramework;

/** The framework's Application with the app's config asset, for tests until the app's own Application is built. */
public class TestApplication extends AppFramework {
    @Override
    protected String getConfigName() {
        return "config-r.ya";
    }
}
