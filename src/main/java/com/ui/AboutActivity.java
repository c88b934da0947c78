/*
 * Screen showing the app version, a licenses page, a license dialog, and scrolling credits opened
 * by tapping the logo quickly. Click listeners set up in onCreate switch views between visible and
 * gone. onBackPressed undoes those states one at a time before leaving the activity. onDestroy
 * detaches the listeners and stops any running animation or page load.
 */
package com.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.obderia.S3TransferManager;
import com.ui.components.fragments.OpenSourceLicenseDialogFragment;
import com.util.BaseGoogleActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

public class AboutActivity extends BaseGoogleActivity {
    /**
     * Starts hidden and becomes visible only after the licenses button is pressed; onBackPressed
     * checks its visibility first.
     */
    WebView licensesWebView;
    /**
     * Set only when the license dialog is shown, and cleared when back dismisses it.
     */
    AppCompatDialogFragment aboutDialog;
    /**
     * Stays null until the credits first start; onDestroy cancels it if it is set.
     */
    Animation creditsAnimation = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so the screen view is logged
        // only on first creation.
        if(savedInstanceState == null) {
            Analytics.logScreenView(this, getClass().getName());
        }

        setContentView(R.layout.about_activity);

        ((TextView) findViewById(R.id.version)).setText(getString(R.string.ver,
                "0.9.0.38 (Beta)"));

        licensesWebView = (WebView) findViewById(android.R.id.text1);

        // The button hides itself while the licenses page is shown; onBackPressed makes it visible
        // again.
        findViewById(R.id.show_licenses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.show_licenses).setVisibility(View.GONE);
                // Page start calls showProgressDialog. Page finish, network error and HTTP error all
                // call hideProgressDialog, so every load outcome reaches it. The error callbacks also
                // fire for failing sub-resources, so hideProgressDialog may run more than once per load.
                licensesWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        showProgressDialog();

                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        hideProgressDialog();
                        super.onPageFinished(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        hideProgressDialog();
                        super.onReceivedError(view, request, error);

                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        hideProgressDialog();
                        super.onReceivedHttpError(view, request, errorResponse);
                    }

                });
                licensesWebView.setVisibility(View.VISIBLE);
                // The page comes from BASE_URL plus "licenses.txt"; onPageStarted then brings up
                // the progress dialog.
                licensesWebView.loadUrl(S3TransferManager.BASE_URL + "licenses.txt");
            }
        });

        // More than 8 quick taps on the logo start the scrolling credits
        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {

            // The counters live in this listener instance, so they last as long as the activity
            // and are shared by every logo tap.
            long lastClickTime = 0;
            int clickCount = 0;
            @Override
            public void onClick(View v) {

                // A tap within 500 ms of the previous one raises the count; a longer gap or the
                // first tap restarts it at 1. For example, taps 300 ms apart count 1, 2, … 9, and
                // the ninth tap passes the check below.
                if(lastClickTime > 0) {
                    long clickTime = System.currentTimeMillis();
                    if (clickTime - lastClickTime < 500) {
                        clickCount++;
                    } else {
                        clickCount = 1;
                    }

                    lastClickTime = clickTime;
                }
                else {
                    lastClickTime = System.currentTimeMillis();
                    clickCount = 1;
                }

                if(clickCount > 8) {
                    // Resetting to 0 means another nine quick taps are needed to start the credits
                    // again.
                    clickCount = 0;
                    final TextView creditsText = (TextView) findViewById(android.R.id.text2);
                    creditsText.setText(R.string.credits);
                    // Each start loads a new Animation and replaces the field, so onDestroy
                    // cancels only the most recent one.
                    creditsAnimation = AnimationUtils.loadAnimation(asContext(), R.anim.cast_scroll);
                    creditsAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Restores the same views, and clears the credits text the same way,
                            // as the credits branch of onBackPressed.
                            AboutActivity.this.findViewById(R.id.about_me_layout).setVisibility(View.VISIBLE);
                            AboutActivity.this.findViewById(R.id.show_licenses).setVisibility(View.VISIBLE);
                            AboutActivity.this.findViewById(R.id.gps_license).setVisibility(View.VISIBLE);
                            TextView creditsText = (TextView) AboutActivity.this.findViewById(android.R.id.text2);
                            creditsText.setText(null);
                            creditsText.clearAnimation();
                            creditsText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    // With INFINITE repeats the scroll keeps restarting; the credits are cleared
                    // by the back branch below or by onAnimationEnd.
                    creditsAnimation.setRepeatCount(Animation.INFINITE);
                    creditsAnimation.setRepeatMode(Animation.RESTART);
                    // These three views are hidden while the credits scroll, and restored by
                    // onAnimationEnd or onBackPressed.
                    AboutActivity.this.findViewById(R.id.about_me_layout).setVisibility(View.GONE);
                    AboutActivity.this.findViewById(R.id.show_licenses).setVisibility(View.GONE);
                    AboutActivity.this.findViewById(R.id.gps_license).setVisibility(View.GONE);
                    creditsText.startAnimation(creditsAnimation);
                    creditsText.setVisibility(View.VISIBLE);
                    // More than 19 quick taps on the credits clear the overlay's tag
                    creditsText.setOnClickListener(new View.OnClickListener() {

                        long lastClickTime = 0;
                        int clickCount = 0;

                        @Override
                        public void onClick(View v) {

                            // Uses the same 500 ms rule as the logo: the twentieth quick tap
                            // passes the check. The count is never reset, so each later quick tap
                            // clears the tag again.
                            if (lastClickTime > 0) {
                                long clickTime = System.currentTimeMillis();
                                if (clickTime - lastClickTime < 500) {
                                    clickCount++;
                                } else {
                                    clickCount = 1;
                                }

                                lastClickTime = clickTime;
                            } else {
                                lastClickTime = System.currentTimeMillis();
                                clickCount = 1;
                            }

                            if (clickCount > 19) {
                                AboutActivity.this.findViewById(R.id.activity_overlay).setTag(null);
                            }
                        }
                    });
                }
            }
        });

        findViewById(R.id.gps_license).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog fragment is created on every click, replacing any earlier reference
                // in aboutDialog.
                aboutDialog = new OpenSourceLicenseDialogFragment();

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one stays shown.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // Adding to the back stack lets the transaction be reversed when the dialog is
                // popped.
                ft.addToBackStack(null);
                aboutDialog.show(ft, "dialog");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Handles one layer per press, in this order: the licenses page, then the credits, then
        // the license dialog; only when none is showing does the activity exit.
        if (licensesWebView != null && licensesWebView.getVisibility() == View.VISIBLE) {
            Logger.logVerbose("Hiding webview ");
            findViewById(R.id.show_licenses).setVisibility(View.VISIBLE);
            licensesWebView.setVisibility(View.GONE);
        } else if (findViewById(android.R.id.text2).getVisibility() == View.VISIBLE) {
            findViewById(R.id.about_me_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.show_licenses).setVisibility(View.VISIBLE);
            findViewById(R.id.gps_license).setVisibility(View.VISIBLE);
            TextView creditsText = (TextView) findViewById(android.R.id.text2);
            creditsText.setText(null);
            creditsText.clearAnimation();
            creditsText.setVisibility(View.GONE);
        } else if(aboutDialog != null && aboutDialog.isAdded()) {
            aboutDialog.dismiss();
            // Nulling the field lets the next back press fall through to the exit branch.
            aboutDialog = null;
        } else {
            Logger.logVerbose("Exit about activity");
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the two listeners set up in onCreate; the credits and license listeners stay
        // attached.
        findViewById(R.id.show_licenses).setOnClickListener(null);
        findViewById(R.id.logo).setOnClickListener(null);
        if(creditsAnimation != null) {
            creditsAnimation.cancel();
        }
        licensesWebView.stopLoading();
    }
}
