/*
 * expand measures the content to learn its natural height, then shows it at height 0 and animates
 * up through ExpandableLayout.animateHeight. Both methods put the height back to WRAP_CONTENT when
 * the animation ends, so the cell follows later content changes.
 */
package fr.aldalio.app.controller.panier.livraison.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.aldalio.app.view.ExpandableLayout;

/**
 * Opens and closes a delivery cell by animating its height, as ExpandableLayout does.
 */
public class LivraisonUtils {

    /**
     * Shows v and grows its height from 0 to its wrapped content height.
     */
    public static void expand(final LinearLayout v) {
        // v must already have a parent View. Before that parent is laid out its width is 0, so the
        // width is left UNSPECIFIED and wrapping text may then measure at a different height.
        int parentWidth = ((View) v.getParent()).getWidth();
        int widthSpec = parentWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // Height set to 0 before VISIBLE so the cell never shows at full size for a frame.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        ExpandableLayout.animateHeight(v, 0, targetHeight, new AnimatorListenerAdapter() {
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
        // Starts from the last measured height, so a cell that was never measured animates from 0.
        ExpandableLayout.animateHeight(v, v.getMeasuredHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
            }
        });
    }
}
