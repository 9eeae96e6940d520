package com.allatra.platformapi.action;

import android.webkit.WebView;

import com.allatra.director.Director;
import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

/** Use this method to call javascript methods as a callback for an action */
public class CallFunc extends ActionInstant {

    /** A reference to the web view to evaluate javascript */
    private WebView _webView;
    /** The callback identifier passed to NativeBridge.resultForCallback */
    private String _callback;

    public CallFunc() {
    }

    protected final void init(WebView webView, String callback) {
        _webView = webView;
        _callback = callback;
    }

    /**
     * The callback is evaluated once, when the action starts.
     */
    @Override
    public void start(BaseView target) {
        super.start(target);

        // _callback is inserted verbatim as the argument expression, so it must already be valid
        // JavaScript, such as a quoted string or a number.
        String javascriptToEval = "javascript:NativeBridge.resultForCallback(" + _callback + ")";
        _webView.loadUrl(javascriptToEval);
    }

    public static CallFunc create(WebView webView, String callback) {
        CallFunc action = new CallFunc();
        action.init(webView, callback);
        return action;
    }

    /**
     * target is not used; the script always runs in the Director's web view.
     */
    public static CallFunc deserialize(BaseView target, JSONObject json) throws JSONException {
        String callback = json.getString("callback");
        return CallFunc.create(Director.getInstance().getWebView(), callback);
    }

}
