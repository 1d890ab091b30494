/*
 * Returns a new, unconfigured TracingConfig.Builder for WebView tracing settings.
 */
package unnamed;

import android.webkit.TracingConfig;

public final class TracingConfigBuilders {
    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
