/*
 * Maps progress 0 to 1 onto 1 to 0; for example 0.25 yields 0.75.
 */
package sg.edu.nus.cutecenter.crowdtrails.utils;

import android.view.animation.Interpolator;

/**
 * Plays an animation backwards.
 */
public class ReverseInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float paramFloat) {
        return Math.abs(paramFloat - 1f);
    }
}
