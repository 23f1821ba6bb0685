/* Stand-in for the device's WebView provider, which Robolectric lacks: Robolectric shadows that
 * keep every script evaluated on a WebView, report the document-start-script feature and keep the
 * scripts added with it. */
package aparelho;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ProvedorWebView extends ShadowWebView {
    public static final List<String> AVALIADOS = new CopyOnWriteArrayList<>();
    /** Each added script as {script, origin rules}. */
    public static final List<Object[]> INICIO_DOCUMENTO = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        AVALIADOS.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implements(WebViewFeature.class)
    public static class Recursos {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            return WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script,
                Set<String> regras) {
            Object[] item = {script, regras};
            INICIO_DOCUMENTO.add(item);
            return () -> INICIO_DOCUMENTO.remove(item);
        }
    }
}
