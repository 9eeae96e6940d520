/*
 * Shows a community page from the configured server inside a WebView. The page path and title
 * travel in the fragment arguments. The page load starts in onActivityCreated, once injection has
 * supplied the config. While loading, a chrome client keeps the WebView hidden behind the loading
 * overlay and reveals it at 100 percent. A view client reports errors through the failure overlay
 * and routes link clicks. The failed flag is the state shared by both clients. The error handler
 * sets it, the retry click clears it, and the progress handler checks it before revealing content.
 */
package ch.beekeeper.sdk.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.beekeeper.sdk.core.config.BeekeeperConfig;
import ch.beekeeper.sdk.core.dagger.ApplicationGraphUtils;
import ch.beekeeper.sdk.ui.R;

import java.net.URISyntaxException;

import javax.inject.Inject;

public class BeekeeperHtml extends BeekeeperBaseFragment {

    private String path;
    private String title;
    private WebView webView;

    @Inject
    BeekeeperConfig beekeeperConfig;

    /**
     * Keeps the WebView hidden at 100 percent progress after an error, so the failure overlay
     * stays visible.
     */
    private boolean failed = false;

    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static String PATH = "path";
    private static String TITLE = "title";

    public static BeekeeperHtml newInstance(String path, String title) {
        BeekeeperHtml fragment = new BeekeeperHtml();
        Bundle args = new Bundle();
        args.putString(PATH, path);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing key leaves path or title null.
        if (args != null) {
            if (args.containsKey(PATH)) {
                this.path = args.getString(PATH);
            }
            if (args.containsKey(TITLE)) {
                this.title = args.getString(TITLE);
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.beekeeper_fairplay, container, false);
        webView = (WebView) view.findViewById(R.id.beekeeper_fairplay_webview);
        webView.setVisibility(View.GONE);
        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Each early progress report hides the WebView again, so a reload or a new link
                // starts behind the loading overlay.
                if (progress < 20) {
                    webView.setVisibility(View.GONE);
                    beekeeperFragment.showLoadingOverlay();
                }
                if (progress == 100) {
                    // After a failure the failure overlay with its retry stays in front.
                    if (!failed) {
                        beekeeperFragment.dismissOverlays();
                    }
                    // activity can be null once detached. The fade-in is then skipped.
                    if (activity != null) {
                        Animation animation = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
                        animation.setDuration(500);
                        webView.startAnimation(animation);
                    }
                    if (!failed) {
                        webView.setVisibility(View.VISIBLE);
                        // Swapping in a plain client ends these callbacks after the first successful
                        // load, so later progress no longer touches the overlays or visibility.
                        webView.setWebChromeClient(new WebChromeClient());
                    }
                }
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView iWebview, int iErrorCode, String iDescription, String iFailingUrl) {
                super.onReceivedError(iWebview, iErrorCode, iDescription, iFailingUrl);
                // Set before the page finishes, so the progress callback at 100 sees it and keeps
                // the content hidden.
                failed = true;
                webView.setVisibility(View.GONE);
                beekeeperFragment.showLoadingFailedOverlay(getString(R.string.error_connection_generic)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared before the reload, so a successful retry reveals the page.
                        failed = false;
                        webView.reload();
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView iView, String iUrl) {

                //if the url ends with the path, request the html format
                if (path != null && iUrl.endsWith(path)) {
                    // For example, path "terms" and URL ".../pages/terms" become
                    // ".../pages/terms?format=html". URLs that do not end with the path are left
                    // unchanged.
                    iUrl = iUrl.replace(path, path + "?format=html");
                }

                // mailto links are handed to the system as an Intent instead of being loaded in
                // the WebView.
                if (iUrl.startsWith("mailto:")) {
                    try {
                        activity.startActivity(Intent.parseUri(iUrl, 0));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every other link stays inside this WebView.
                    iView.loadUrl(iUrl);
                }

                // Handled here, so the WebView does not load the URL a second time.
                return true;
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // beekeeperConfig is null until this call, so the load must follow it. For community URL C
        // and path "terms", the load is "C/terms?format=html".
        ApplicationGraphUtils.inject(getActivity(), this);
        this.webView.loadUrl(beekeeperConfig.getCommunityUrl() + "/" + path + "?format=html");
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed while the WebView has history. false lets the caller handle it, for
        // example by leaving the fragment.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
