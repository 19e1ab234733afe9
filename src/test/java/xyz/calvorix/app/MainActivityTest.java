/*
 * Checks that starting MainActivity gives a bridge with both DownloadsSaver and DownloadNotifier
 * registered, and that the WebView's last loaded URL is the bridge's app URL.
 */
package xyz.calvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

public class MainActivityTest extends BridgeTest {

    @Test
    public void startsTheBridgeWithBothPluginsAndLoadsTheWebApp() {
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("DownloadsSaver"));
        assertNotNull(bridge.getPlugin("DownloadNotifier"));
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
