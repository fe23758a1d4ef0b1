/*
 * Holds an animation that resizes a view's layout width step by step, from its width at
 * construction to a target width.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Utils
{

    /**
     * The start width is read in the constructor, so the view should already be laid out, since an
     * unmeasured view reports 0. Each frame sets start + (target − start) × progress, e.g. 100 to
     * 300 at progress 0.5 gives 200, and then requests a layout.
     */
    public static class ResizeWidthAnimation extends Animation
    {
        private int mWidth;
        private int mStartWidth;
        private View mView;

        public ResizeWidthAnimation(View view, int width)
        {
            mView = view;
            mWidth = width;
            mStartWidth = view.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            int newWidth = mStartWidth + (int) ((mWidth - mStartWidth) * interpolatedTime);
            mView.getLayoutParams().width = newWidth;
            mView.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight)
        {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean hasEnded()
        {
            return super.hasEnded();
        }

        @Override
        public boolean willChangeBounds()
        {
            return true;
        }
    }

}
