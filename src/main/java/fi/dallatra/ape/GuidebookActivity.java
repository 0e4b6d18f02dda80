package fi.dallatra.ape;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.dallatra.ape.util.ApeUtil;

/**
 * Shows the user guide of the current sub-region (its guidebookURL) inside the app. BaseActivity
 * offers it only when that URL is set.
 */
public class GuidebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApeUtil.onActivityCreateSetTheme(this);

        WebView webView = new WebView(this);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(RegionalManager.getInstance(getApplicationContext()).getSubRegionJSON().optString("guidebookURL"));
    }
}
