/*
 * Shows a black image view with the soundtouch drawable, and schedules its own removal by a
 * fragment transaction 1.5 seconds after the view is created.
 */
package com.tellalin.soundtouch.android.main;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellalin.soundtouch.R;

/**
 * The splash screen shown over the spinner at the start; it removes itself after a moment.
 */
public class SplashFragment extends Fragment
{
    /**
     * Delay in milliseconds before the fragment removes itself.
     */
    private static final long SPLASH_MILLIS = 1500;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ImageView splash = new ImageView(getActivity());
        splash.setBackgroundColor(Color.BLACK);
        splash.setImageResource(R.drawable.soundtouch);
        splash.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // getFragmentManager returns null once the fragment is detached, so a delayed run
                // after the fragment has left does nothing.
                if ( getFragmentManager() != null )
                {
                    // commitAllowingStateLoss lets the removal go through even after the activity
                    // has saved its state, where a plain commit would throw.
                    getFragmentManager().beginTransaction().remove(SplashFragment.this).commitAllowingStateLoss();
                }
            }
        }, SPLASH_MILLIS);

        return splash;
    }
}
