package fr.aldalio.app.controller.panier.livraison.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

/**
 * Opens and closes a delivery cell by animating its height.
 */
public class LivraisonUtils {

    private static final int DURATION = 300; // in ms

    /**
     * Shows v and grows its height from 0 to its wrapped content height.
     */
    public static void expand(final LinearLayout v) {
        int parentWidth = ((View) v.getParent()).getWidth();
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 0, targetHeight, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
    }

    /**
     * Shrinks v's height to 0, then hides it.
     */
    public static void collapse(final LinearLayout v) {
        animateHeight(v, v.getMeasuredHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
    }

    private static void animateHeight(final View v, int from, int to, AnimatorListenerAdapter end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                v.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(end);
        animator.setDuration(DURATION);
        animator.start();
    }
}
