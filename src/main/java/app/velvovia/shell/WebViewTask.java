/*
 * Runnable that calls one WebView step on VoxaShellPlugin. Mode 0 pauses after presence, mode 1
 * pauses after a call ends, and any other mode keeps the screen awake on resume.
 */
package app.velvovia.shell;

import android.webkit.WebView;

public final class WebViewTask implements Runnable {
    public final int mode;
    public final VoxaShellPlugin plugin;
    public final WebView webView;

    public WebViewTask(VoxaShellPlugin plugin, WebView webView, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.pauseWebViewAfterPresence(plugin, webView);
            	break;
            }
            case 1: {
            	VoxaShellPlugin.pauseWebViewAfterEnd(plugin, webView);
            	break;
            }
            default: {
            	VoxaShellPlugin.keepAwakeOnResume(plugin, webView);
            	break;
            }
        }
    }
}
