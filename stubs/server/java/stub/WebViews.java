package stub;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

/** Host-side access to the app's WebViews (in any window: activities, dialogs, popups). */
public final class WebViews {
    private WebViews() {}

    public static List<WebView> all() {
        List<WebView> out = new ArrayList<>();
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        for (String name : wmg.getViewRootNames()) collect(wmg.getRootView(name), out);
        return out;
    }

    /** The object the app passed to addJavascriptInterface(obj, name), from the first WebView that has one. */
    public static Object jsInterface(String name) {
        for (WebView w : all()) {
            Object o = shadowOf(w).getJavascriptInterface(name);
            if (o != null) return o;
        }
        return null;
    }

    /** URL of the last loadUrl() on the first WebView (null if only loadData* was used). */
    public static String lastLoadedUrl() {
        for (WebView w : all()) if (shadowOf(w).getLastLoadedUrl() != null) return shadowOf(w).getLastLoadedUrl();
        return null;
    }

    /** Calls a (@JavascriptInterface) method by name, as the page's JavaScript would. */
    public static Object callJs(Object jsInterface, String method, Object... args) throws Exception {
        for (java.lang.reflect.Method m : jsInterface.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) return m.invoke(jsInterface, args);
        }
        throw new NoSuchMethodException(method);
    }

    /** As if the page loaded: the app's WebViewClient.onPageStarted + onPageFinished for the last URL. */
    public static void finishPageLoad(WebView w) {
        String url = shadowOf(w).getLastLoadedUrl();
        android.webkit.WebViewClient c = shadowOf(w).getWebViewClient();
        if (c != null) { c.onPageStarted(w, url, null); c.onPageFinished(w, url); }
        if (shadowOf(w).getWebChromeClient() != null) shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
    }

    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
