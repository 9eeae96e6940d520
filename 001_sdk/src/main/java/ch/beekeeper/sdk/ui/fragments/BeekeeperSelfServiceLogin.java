/*
 * Shows a web login page in a WebView and turns the page's result into a session. On each resume
 * the page is either loaded or, if the host fragment has a code, posted to. The WebViewClient
 * watches each page start for a beekeeper: redirect that carries an id and a token, and it sends
 * mailto links to an email chooser. The backend's LOGIN_TOKEN result arrives on the bus: success
 * registers the device for push and hands the user to the host fragment, while failure reloads the
 * login page.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.beekeeper.sdk.core.bus.BusComponent;
import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.model.Device;
import ch.beekeeper.sdk.core.model.User;
import ch.beekeeper.sdk.core.network.Backend;
import ch.beekeeper.sdk.core.network.BeekeeperUrl;
import ch.beekeeper.sdk.core.network.RequestType;
import ch.beekeeper.sdk.core.network.event.EventRequestFinished;
import ch.beekeeper.sdk.core.preferences.BeekeeperPreferences;
import ch.beekeeper.sdk.core.utils.SystemUtils;
import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.sdk.ui.config.BeekeeperConfigUI;

import com.squareup.otto.Subscribe;

import javax.inject.Inject;

public class BeekeeperSelfServiceLogin extends BeekeeperBaseFragment implements BusComponent {

    /**
     * Scheme of the redirect that ends the login; URLs with this scheme are stopped, never shown.
     */
    private static final String SCHEME = "beekeeper";
    private static final String MAILTO = "mailto";

    @Inject BeekeeperConfig beekeeperConfig;
    @Inject BeekeeperConfigUI beekeeperConfigUI;
    @Inject SystemUtils systemUtils;
    @Inject Backend backend;
    @Inject BeekeeperPreferences preferences;
    @Inject BeekeeperUrl beekeeperUrl;

    private WebView webView;
    private View view;
    private String code;

    private String LOGIN_URL;
    /**
     * True from a page finishing until the next page starts; the delayed overlay dismissal checks
     * it.
     */
    private boolean pageFinished;

    public static BeekeeperSelfServiceLogin newInstance() {
        return new BeekeeperSelfServiceLogin();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHideActionBar(true);

        // Staging configs use the staging login page over plain HTTP, and all other configs use
        // the other host over HTTPS.
        LOGIN_URL = beekeeperConfig.isStaging()
                ? "http://start.staging-host.example/login"
                : "https://start.app-host.example/login";
        // Tests and the start runner point the SDK at its server stand-in (beekeeper.url); its login page is /login there.
        if (System.getProperty("beekeeper.url") != null) LOGIN_URL = System.getProperty("beekeeper.url").replaceFirst("/api/2$", "/login");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.beekeeper_login_webview, container, false);
        webView = (WebView) view.findViewById(R.id.web_view_login);
        webView.requestFocus(View.FOCUS_DOWN);
        // Scripts are allowed on the login page, and its requests carry the SDK's user agent
        // instead of the WebView default.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString(systemUtils.getUserAgent());
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);

                if (uri.getScheme().equals(SCHEME)) {
                    webView.stopLoading();
                    String beekeeperId = uri.getPathSegments().get(0);
                    String token = uri.getPathSegments().get(1);

                    // Both parts must be non-empty, or the login page loads again instead of a
                    // token login starting.
                    if (!TextUtils.isEmpty(beekeeperId) && !TextUtils.isEmpty(token)) {
                        beekeeperConfig.setBeekeeperId(beekeeperId, beekeeperUrl);
                        backend.setLoginToken(token);
                    } else {
                        webView.loadUrl(LOGIN_URL);
                    }
                } else if (MailTo.isMailTo(url)) {
                    webView.stopLoading();
                    sendEmail(uri);
                }
                // This runs on every page start, including intercepted redirects and mailto links,
                // so the overlay shows and any pending dismissal is cancelled.
                pageFinished = false;
                beekeeperFragment.showLoadingOverlay();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinished = true;
                // Dismissal waits 200 ms and is skipped if another page started in the meantime,
                // so a quick chain of pages keeps a single overlay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pageFinished) {
                            beekeeperFragment.dismissOverlays();
                        }
                    }
                }, 200);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Uri uri = Uri.parse(failingUrl);

                // Custom-scheme redirects fail because their loading is stopped, so only errors
                // for other URLs reach the default handler.
                if (!uri.getScheme().equals(SCHEME)) {
                    // only show error page if not one of our redirect schemes used
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

        });

        beekeeperFragment.showLoadingOverlay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here instead of in onCreateView fetches the login page again each time the
        // fragment resumes.
        load();
    }

    @Subscribe
    public void onEventRequestFinished(EventRequestFinished event) {
        // Only the two request types this fragment starts are handled; other finished requests are
        // ignored.
        if (event.getType() == RequestType.LOGIN_TOKEN) {
            handleSetToken(event);
        } else if (event.getType() == RequestType.CHECK_PUSH_REGISTRATION) {
            handleCheckPushRegistration(event);
        }
    }

    private void handleCheckPushRegistration(EventRequestFinished event) {

    }

    private void handleSetToken(EventRequestFinished event) {
        if (event.isSuccess()) {
            // The device is built from the GCM id and preferences for the push check; the login
            // view is then hidden while the host fragment loads configs for the user.
            Device device = new Device(getActivity(), beekeeperConfigUI.getGcmId(), preferences);
            backend.checkPushRegistration(device);
            User user = (User) event.getResponse();
            beekeeperFragment.loadConfigs(user);
            view.setVisibility(View.GONE);
        } else {
            // A rejected token sends the user back to a fresh login page.
            webView.loadUrl(LOGIN_URL);
        }
    }

    private void load() {
        code = beekeeperFragment.getCode();
        if (!TextUtils.isEmpty(code)) {
            // The code is sent as a form body: code ABC becomes code=ABC, posted as bytes in the
            // platform default charset.
            String postParams = "code=" + code;
            webView.postUrl(LOGIN_URL, postParams.getBytes());
            code = "";
        } else {
            webView.loadUrl(LOGIN_URL);
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    private void sendEmail(Uri intentUri) {
        // ACTION_SENDTO with the mailto URI offers email apps in a chooser titled with the
        // feedback button's label.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, intentUri);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.btn_feedback)));
    }
}
