package xyz.calvorix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The two plugins are callable from the web layer only after being registered here.
 */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate() so the bridge picks them up during
        // its own initialization.
        registerPlugin(DownloadsSaverPlugin.class);
        registerPlugin(DownloadNotifierPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
