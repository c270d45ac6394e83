/*
 * Runs one action on a WebView when run; the url field holds the page address for kind 0 and, for
 * the other kinds, the string handed to VoxaShellPlugin.
 */
package app.velvovia.launcher;

import android.webkit.WebView;

import app.velvovia.shell.VoxaShellPlugin;

/** Действия над WebView: 0 — загрузка URL; 1 и иначе — вызовы `VoxaShellPlugin`. */
public final class WebViewActionRunnable implements Runnable {
    public final int kind;
    public final WebView view;
    public final String url;

    public WebViewActionRunnable(WebView view, String url, int kind) {
        this.kind = kind;
        this.view = view;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                this.view.loadUrl(this.url);
                return;
            }
            // Kind 1 and every other kind use the same fields and differ only in which
            // VoxaShellPlugin method receives the view and string.
            case 1: {
                VoxaShellPlugin.evaluateJsOnScreen(this.view, this.url);
                return;
            }
            default: {
                VoxaShellPlugin.evaluateJs(this.view, this.url);
                return;
            }
        }
    }
}
