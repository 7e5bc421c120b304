package com.talnezo.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.talnezo.app.alarms.PaddAlarmsPlugin;
import com.talnezo.app.baby.PaddBabyPlugin;
import com.talnezo.app.mesh.PaddMeshPlugin;
import com.talnezo.app.pages.PaddPagesPlugin;

public class MainActivity extends BridgeActivity {

    private PaddDownloads downloads;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate(), which sets up the bridge.
        registerPlugin(PaddAlarmsPlugin.class);
        registerPlugin(PaddSharePlugin.class);
        registerPlugin(PaddGooglePlugin.class);
        registerPlugin(PaddFilesPlugin.class);
        registerPlugin(PaddPagesPlugin.class);
        registerPlugin(PaddMeshPlugin.class);
        registerPlugin(PaddBabyPlugin.class);

        // Optional plugin, looked up by name so a build without it still starts.
        try {
            // asSubclass throws ClassCastException if the class exists but is not a Plugin, and
            // only ClassNotFoundException is caught.
            registerPlugin(Class.forName("com.talnezo.app.link.PaddLinkPlugin").asSubclass(Plugin.class));
        } catch (ClassNotFoundException absent) {
            // Not part of this build. Nothing to register.
        }

        super.onCreate(savedInstanceState);

        // The bridge exists only after super.onCreate(), so the client is replaced here rather
        // than before it.
        getBridge().setWebViewClient(new ShellClient(getBridge(), this));

        // Downloads started in the web view are handed to PaddDownloads.
        downloads = new PaddDownloads(this, getBridge().getWebView());
        getBridge().getWebView().setDownloadListener(downloads);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tell the mesh service the app is in the foreground.
        com.talnezo.app.mesh.MeshService.foreground(this, true);
    }

    @Override
    public void onStop() {
        // No longer in the foreground.
        com.talnezo.app.mesh.MeshService.foreground(this, false);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        OfflineShell.INSTANCE.refresh(this);
    }

    @Override
    public void onDestroy() {
        // downloads stays null if onCreate ended before PaddDownloads was created.
        if (downloads != null) {
            downloads.release();
        }
        super.onDestroy();
    }

    /**
     * Serves requests from the offline shell where it has a response, and reloads the app once
     * when a main-frame load of the service host fails.
     */
    private class ShellClient extends BridgeWebViewClient {
        // Time of the last reload, so retry() can reload again after a pause instead of only once.
        private long reloadedAt = 0;

        private final Bridge bridge;
        private final MainActivity act;

        ShellClient(Bridge bridge, MainActivity act) {
            super(bridge);
            this.bridge = bridge;
            this.act = act;
        }

        @Override
        public android.webkit.WebResourceResponse shouldInterceptRequest(
                android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            // The offline shell's own response wins. local() is tried only when serve() gives
            // null, and super handles the request only when both give null.
            android.webkit.WebResourceResponse cached = OfflineShell.INSTANCE.serve(act, bridge, request);
            if (cached == null) {
                cached = OfflineShell.INSTANCE.local(act, bridge, request);
            }
            return cached != null ? cached : super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            super.onPageFinished(view, url);
            // On the service origin, run the script for a stale service worker, if there is one.
            if (url == null
                    || !url.startsWith("https://" + Brand.APP_HOST)
                    || !OfflineShell.INSTANCE.ready(act)) {
                return;
            }
            String script = OfflineShell.INSTANCE.staleWorkerScript(OfflineShell.INSTANCE.servedVersion(act));
            // An empty script means there is nothing to run for the served version.
            if (!script.isEmpty()) {
                view.evaluateJavascript(script, null);
            }
        }

        @Override
        public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
                android.webkit.WebResourceError error) {
            // When a reload is scheduled, super is skipped, so the default handling never sees
            // this error.
            if (retry(view, request)) {
                return;
            }
            super.onReceivedError(view, request, error);
        }

        private boolean retry(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
            // Main frame on the service host only, only when the offline shell is ready, and not
            // again within 10s of a prior reload, so a load that keeps failing cannot loop.
            if (!request.isForMainFrame()
                    || !Brand.APP_HOST.equals(request.getUrl().getHost())
                    || !OfflineShell.INSTANCE.ready(act)) {
                return false;
            }
            long now = System.currentTimeMillis();
            // reloadedAt starts at 0, so the first qualifying failure always reloads. A second
            // failure within 10,000 ms of that reload returns false and falls through to the
            // default error handling.
            if (now - reloadedAt < 10_000) {
                return false;
            }
            reloadedAt = now;
            // Reloads the bridge's app URL, not the URL that failed. The load is posted to the
            // view's thread to run after this callback returns.
            view.post(() -> view.loadUrl(bridge.getAppUrl()));
            return true;
        }
    }
}
