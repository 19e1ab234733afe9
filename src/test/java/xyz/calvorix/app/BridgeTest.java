/*
 * Base for Robolectric tests that start MainActivity before each test and drive its plugins by
 * posting the same JSON message the web layer sends to the androidBridge JavaScript interface.
 * call waits until the bridge's plugin thread has reached the posted call, runs pending
 * main-looper work, then parses the argument of the last JavaScript the WebView evaluated as the
 * answer. Subclasses use the activity field, and call needs launch to have run first.
 */
package xyz.calvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Launches MainActivity and calls its plugins as the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    /**
     * Set anew by launch before each test; subclasses reach the bridge and system services through
     * it.
     */
    protected MainActivity activity;

    @Before
    public void launch() {
        // The host's part: a device always has a WebView package.
        PackageInfo webView = new PackageInfo();
        webView.versionName = "120.0.0.0";
        // Registered before the activity is built so that the package is in place when the
        // activity starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs the activity through create, start and resume, so the bridge exists when
        // launch returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts one call to the androidBridge interface and returns what window.Capacitor.fromNative gets. */
    protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // A nanosecond timestamp as the id lets the check below tell this call's reply from an
        // earlier one left in the WebView.
        String callbackId = String.valueOf(System.nanoTime());
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName)
            .put("options", new JSONObject(options)).toString());
        // Calls run in order on the bridge's plugin thread: once this runs, the call has run.
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        // If the latch times out, the method still goes on, and the callbackId check then reports
        // the missing answer.
        done.await(10, TimeUnit.SECONDS);
        // Runs tasks queued on the main looper so that any reply posted there reaches the WebView
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')', so fromNative({...}) yields the
        // JSON object inside.
        JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        if (!callbackId.equals(answer.getString("callbackId"))) throw new AssertionError("no answer: " + js);
        return answer;
    }
}
