/*
 * Runs one payment in a WebView: start stores the caller's callback in a static field and opens
 * this activity on the given page. The WebView client watches each navigation. A URL beginning
 * with the result or cancel address closes the screen and reports that URL's query parameters as a
 * response, and a load error closes it with an error. Back steps through web history when
 * navigation is allowed, and cancels otherwise. finishPayment hands out the stored callback and
 * clears it, so only the first of these events reaches the caller.
 */
package it.evroza.xpay.Activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;

import it.evroza.xpay.CallBacks.FrontOfficeCallbackQP;
import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Errors.ApiErrorResponse;
import it.evroza.xpay.Models.WebApi.Responses.FrontOffice.ApiFrontOfficeQPResponse;
import it.evroza.xpay.Utils.APIUrls;

import java.util.HashMap;

/**
 * Shows the gateway's payment page and stops at the result or cancel URL, handing the gateway's return to the callback.
 */
public class FrontOfficeQPActivity extends Activity {

    private static final String EXTRA_URL = "it.evroza.xpay.URL";
    private static final String EXTRA_NAVIGATION = "it.evroza.xpay.NAVIGATION";

    /** Callback of the payment in progress (one at a time) */
    private static FrontOfficeCallbackQP pendingCallBack;

    private WebView webView;

    public static void start(Context context, String url, boolean navigation, FrontOfficeCallbackQP callBack) {
        pendingCallBack = callBack;
        Intent intent = new Intent(context, FrontOfficeQPActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_NAVIGATION, navigation);
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the result or cancel page itself.
                if (url.startsWith(APIUrls.RESULT_URL)) {
                    FrontOfficeCallbackQP callBack = finishPayment();
                    if (callBack != null) {
                        callBack.onConfirm(readReturn(url));
                    }
                    return true;
                } else if (url.startsWith(APIUrls.CANCEL_URL)) {
                    FrontOfficeCallbackQP callBack = finishPayment();
                    if (callBack != null) {
                        callBack.onCancel(readReturn(url));
                    }
                    return true;
                }
                // Any other URL loads in the WebView as usual.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                FrontOfficeCallbackQP callBack = finishPayment();
                if (callBack != null) {
                    callBack.onError(new ApiErrorResponse(new Error(description)));
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // With navigation allowed, back goes to the previous web page while there is one; only at
        // the first page does it cancel.
        if (getIntent().getBooleanExtra(EXTRA_NAVIGATION, false) && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        FrontOfficeCallbackQP callBack = finishPayment();
        if (callBack != null) {
            // A cancel from back has no gateway return to read, so it reports an empty response.
            callBack.onCancel(new ApiFrontOfficeQPResponse());
        }
    }

    /** Closes the screen and hands back the callback, once. */
    private FrontOfficeCallbackQP finishPayment() {
        // Because the field is cleared here, a later event, such as an error after the result URL,
        // finds null and reports nothing.
        finish();
        FrontOfficeCallbackQP callBack = pendingCallBack;
        pendingCallBack = null;
        return callBack;
    }

    /** The query parameters of the gateway's return, read into the response by their names. */
    private static ApiFrontOfficeQPResponse readReturn(String url) {
        Uri uri = Uri.parse(url);
        HashMap<String, String> fields = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            fields.put(name, uri.getQueryParameter(name));
        }
        Gson gson = new Gson();
        // Going through JSON lets Gson set each response field that has the same name as a
        // parameter; parameters that match no field are dropped.
        return gson.fromJson(gson.toJson(fields), ApiFrontOfficeQPResponse.class);
    }
}
