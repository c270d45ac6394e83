/*
 * Loads content into a RustWebView when run, as inline HTML for kind 0 or as a URL for any other
 * kind.
 */
package app.velvovia.launcher;

/** Загрузка содержимого в `RustWebView`. [kind] различает: 0 — HTML, иначе — URL. */
public final class WebViewLoader implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String content;

    public WebViewLoader(RustWebView view, String content, int kind) {
        this.kind = kind;
        this.view = view;
        this.content = content;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // A null encoding means the data is not base64, so characters such as % or # in
                // the HTML must already be percent-encoded.
                view.loadData(content, "text/html", null);
                return;
            }
            default: {
                view.loadUrl(content);
                return;
            }
        }
    }
}
