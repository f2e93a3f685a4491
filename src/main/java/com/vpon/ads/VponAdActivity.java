/*
 * Looks up the controller registered under the key in the intent extra and shows it full screen.
 * An in-read controller gets a new full-screen video view fitted to the orientation; any other
 * controller gets its container view moved here, counted as visible and reported opened. Without a
 * registered controller the activity finishes at once, and back is handed to the controller
 * instead of the default handling.
 */
package com.vpon.ads;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.vpon.view.VponVideoView;

import pelvarix.AbsAdnController;
import pelvarix.InReadAdController;

/**
 * Shows an ad full screen: the interstitial's container, or the in-read video's full screen
 * view. The controller is the one registered under the intent's extra.
 */
public class VponAdActivity extends Activity {
    /**
     * Intent extra holding the registration key of the controller to show.
     */
    public static final String EXTRA_CONTROLLER = "k3y_vp0n_controller_";

    public AbsAdnController controller;
    public VponVideoView fullScreenVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = AbsAdnController.getRegisteredController(getIntent().getStringExtra(EXTRA_CONTROLLER));
        // E.g. a destroyed controller is no longer in the registry, so there is nothing to show.
        if (controller == null) {
            finish();
            return;
        }
        controller.attachActivity(this);
        if (controller instanceof InReadAdController) {
            InReadAdController video = (InReadAdController) controller;
            fullScreenVideoView = video.createFullScreenVideoView();
            setContentView(fullScreenVideoView);
            video.adjustFullScreenVideoPanelByDirection(fullScreenVideoView, getResources().getConfiguration().orientation);
            fullScreenVideoView.findViewById(R.id.vpon_exit_fullscreen_btn).setOnClickListener(v -> onBackPressed());
        } else {
            View container = controller.getContainerView();
            // A view can have only one parent; without detaching it from the app's layout,
            // setContentView would throw.
            if (container.getParent() instanceof ViewGroup) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            setContentView(container);
            controller.onVisible();
            controller.onAdStarted();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (fullScreenVideoView != null) {
            ((InReadAdController) controller).adjustFullScreenVideoPanelByDirection(fullScreenVideoView, newConfig.orientation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back exits full screen for in-read or destroys any other ad; only with no controller
        // does the default back handling run.
        if (controller instanceof InReadAdController) {
            ((InReadAdController) controller).exitFullScreen();
        } else if (controller != null) {
            controller.destroy();
        } else {
            super.onBackPressed();
        }
    }
}
