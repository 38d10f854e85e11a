/*
 * Hosts the WebView placeholder and the rotation blocker overlay, starts the app lifecycle once
 * the activity exists, and passes unzip results to the helper. The constructor registers the
 * fragment in AppContainer, from where loadUi passes it to the unzipper as the observer whose
 * update receives the result. onActivityCreated attaches the WebView before the lifecycle state is
 * initialised and started, and onDestroy releases the lifecycle before destroying the view.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.util.Observable;
import java.util.Observer;

public class MainFragment
    extends Fragment
    implements Observer
{

    private MainActivityHelper helper = null;
    private View rootView = null;
    private View blockerView = null;

    public MainFragment() {
        AppContainer.getInstance().setMainFragment(this);
    }

    /**
     * Runs on the UI thread. The WebView is made visible in every case, undoing the hiding in
     * finishLoadingHtml. Showing is immediate at full alpha; hiding plays a fade-out and sets GONE
     * only when the animation ends; a request matching the current state is only logged.
     */
    public void setBlockerVisibility(final boolean show) {
        SoundTouchLogger.logInfo("GBO-FRAG", "* CGabboMainFragment::setBlockerVisibility * " + show);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView view = AppContainer.getInstance().getWebViewController().getWebView();
                if (view != null){
                    view.setVisibility(View.VISIBLE);
                }
                int state = blockerView.getVisibility();

                if (show && state != View.VISIBLE) { // show blocker
                    blockerView.setAlpha(1.0f);
                    blockerView.setVisibility(View.VISIBLE);
                 } else if (!show && state != View.GONE) { // close blocker with animation
                    setUserVisibleHint(true);
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_fade_out);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            blockerView.setVisibility(View.GONE);
                        }
                    });
                    blockerView.startAnimation(fadeOut);
                } else {
                    SoundTouchLogger.logInfo("GBO-FRAG", "state not changed");
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SoundTouchLogger.logVerbose("GBO-FRAG", "onActivityCreated()");

        // The WebView is attached before AppLifecycle.initState, and the helper reference used by
        // update and onDestroy is taken right after.
        AppContainer.getInstance().getWebViewController().attachWebView(this);

        AppLifecycle.initState();
        helper = AppContainer.getInstance().getWebViewController();


        if (!AppContainer.getInstance().getContext().getResources().getBoolean(R.bool.allow_rotation))
        {
            SoundTouchLogger.logInfo("GBO-FRAG", "rotation not allowed");
            // Event 40 is posted only when rotation is not allowed; event 0 and start follow in
            // both cases.
            AppLifecycle.postEvent(40);
        } else {
            SoundTouchLogger.logInfo("GBO-FRAG", "rotation allowed");
        }

        AppLifecycle.postEvent(0);

        AppLifecycle.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoundTouchLogger.logVerbose("GBO-FRAG", "onCreate()");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    )
    {

        SoundTouchLogger.logVerbose("GBO-FRAG", "onCreateView()");

        rootView = inflater.inflate(R.layout.webview, container, false);
        // blockerView must be found here, before setBlockerVisibility uses it.
        blockerView = rootView.findViewById(R.id.rotate_blocker);
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        SoundTouchLogger.logWarning("GBO-FRAG", "* CGabboMainFragment::onDestroy *");

        AppLifecycle.release();

        // Passes true, so the helper's later onServiceExiting call does not destroy the view a
        // second time.
        helper.destroyWebView(true);
        SoundTouchLogger.logWarning("GBO-FRAG", "************ DESTROYED *************");
    }

    @Override
    public void update(Observable observable, Object data) {

        SoundTouchLogger.logWarning("GBO-FRAG", "* CGabboMainFragment::update *");
        // delegate routine to helper class
        helper.handleUpdate(observable, data);


    }


}
