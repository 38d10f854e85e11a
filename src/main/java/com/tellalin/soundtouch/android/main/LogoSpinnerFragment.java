package com.tellalin.soundtouch.android.main;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tellalin.soundtouch.R;

/**
 * Shows a logo spinner over the web page and hides it again, making the WebView visible once the
 * spinner is gone. The WebViewController's loading flag, which reset sets, decides whether
 * resetNavigation may hide the spinner. The fragment registers itself with AppContainer as the
 * navigator when it is created.
 */
public class LogoSpinnerFragment extends Fragment
{
    View spinnerView;

    public void hideSpinner()
    {
        FragmentManager fragmentManager = getFragmentManager();

        if ( fragmentManager != null )
        {
            // commitAllowingStateLoss lets the hide go through even after the activity has saved
            // its state.
            fragmentManager.beginTransaction().hide(this).commitAllowingStateLoss();

            // Posting to the spinner view's queue makes the WebView visible only after the UI work
            // already queued has run. spinnerView is set in onCreateView, so this method needs the
            // view to exist.
            spinnerView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    WebView webView = AppContainer.getInstance().getWebViewController().getWebView();

                    if ( webView != null )
                    {
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void showSpinner()
    {
        FragmentManager fragmentManager = getFragmentManager();

        if ( fragmentManager != null )
        {
            fragmentManager.beginTransaction().show(this).commitAllowingStateLoss();
        }
    }

    /** Shows the spinner while the page is reloaded. */
    public void reset()
    {
        AppContainer.getInstance().getWebViewController().loading = true;
        showSpinner();
    }

    /** Shows the spinner while the app leaves or rebuilds the page. */
    public void clearNavigation()
    {
        showSpinner();
    }

    /** Back to the page: hides the spinner unless the page is still loading. */
    public void resetNavigation()
    {
        if ( !AppContainer.getInstance().getWebViewController().loading )
        {
            hideSpinner();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppContainer.getInstance().setNavigator(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        spinnerView = inflater.inflate(R.layout.fragment_logo_spinner, container, false);
        // Starts visible, so the page stays covered until hideSpinner runs.
        spinnerView.setVisibility(View.VISIBLE);

        return spinnerView;
    }
}
