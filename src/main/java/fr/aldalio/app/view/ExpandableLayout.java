/*
 * Lays out a header above a content and animates the content's height when the header is tapped.
 * After inflation, a breadth-first search takes the first two RelativeLayouts as header and
 * content, hides the content and makes the header toggle it. expand measures the content, pins its
 * height to 0, shows it and grows it to the measured height; collapse shrinks it from its current
 * height to 0 and then hides it. Both run through animateHeight and share the animating flag, so a
 * request made while an animation runs is dropped; the optional listener hears the start and the
 * end of each.
 */
package fr.aldalio.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.LinkedList;

/**
 * A header above a content that opens and closes with a height animation. The header and the content
 * are the first two RelativeLayouts met going down the layout level by level (they may be direct
 * children or sit in a wrapper). The content starts closed; a tap on the header toggles it, unless
 * the header's click listener is replaced.
 */
public class ExpandableLayout extends LinearLayout {

    /**
     * Also passed to the listener's start callbacks, so a listener can match its own work to the
     * animation's length.
     */
    private static final long DURATION = 300; // in ms

    private RelativeLayout headerRelativeLayout;
    private RelativeLayout contentRelativeLayout;
    private ExpanableLayoutListener listener;
    /**
     * Set by expand and collapse and cleared only in their end callbacks; while true, both return
     * at once, so taps during an animation do nothing.
     */
    private boolean animating = false;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after super.onFinishInflate, when all inflated children are attached and can be
        // searched.
        findHeaderAndContent();
        if (contentRelativeLayout != null) {
            contentRelativeLayout.setVisibility(View.GONE);
        }
        if (headerRelativeLayout != null) {
            headerRelativeLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VISIBLE means open, so the tap collapses; GONE means closed, so it expands.
                    if (contentRelativeLayout.getVisibility() == View.VISIBLE) {
                        collapse(contentRelativeLayout);
                    } else {
                        expand(contentRelativeLayout);
                    }
                }
            });
        }
    }

    /**
     * Level-by-level search: a RelativeLayout is taken and not searched inside, while any other
     * ViewGroup has its children queued at the back. Example: children [wrapper LinearLayout
     * holding A, RelativeLayout B] give the queue [wrapper, B], then [B, A], so B becomes the
     * header and A the content. The loop stops as soon as the content is found.
     */
    private void findHeaderAndContent() {
        LinkedList<View> queue = new LinkedList<>();
        for (int i = 0; i < getChildCount(); i++) queue.add(getChildAt(i));
        while (!queue.isEmpty() && contentRelativeLayout == null) {
            View view = queue.removeFirst();
            if (view instanceof RelativeLayout) {
                if (headerRelativeLayout == null) headerRelativeLayout = (RelativeLayout) view;
                else contentRelativeLayout = (RelativeLayout) view;
            } else if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) queue.add(group.getChildAt(i));
            }
        }
    }

    public RelativeLayout getHeaderRelativeLayout() {
        return headerRelativeLayout;
    }

    public RelativeLayout getContentRelativeLayout() {
        return contentRelativeLayout;
    }

    public void setExpanableListener(ExpanableLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Shows v and grows it from 0 to its full height.
     */
    public void expand(final View v) {
        if (animating) return;
        animating = true;
        if (listener != null) listener.expandStarted(this, DURATION);

        // Before the first layout pass getWidth is 0, so the measured width is used; if both are
        // 0, the content is measured with no width limit.
        int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
        int widthSpec = width > 0
                ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measuring at the real width lets wrapping text report its true height, which becomes the
        // animation's target.
        v.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Set to 0 before showing the view so its first frame does not flash at full height.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        animateHeight(v, 0, v.getMeasuredHeight(), new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Back to WRAP_CONTENT, so the opened content can later resize with its own
                // children instead of staying at the measured pixel height.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                animating = false;
                if (listener != null) listener.expandEnded(ExpandableLayout.this);
            }
        });
    }

    /**
     * Shrinks v to 0, then hides it.
     */
    public void collapse(final View v) {
        if (animating) return;
        animating = true;
        if (listener != null) listener.collapseStarted(this, DURATION);

        // Starts from the laid-out height, so a content that grew after opening still shrinks from
        // its real size.
        animateHeight(v, v.getHeight(), 0, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                // Restores WRAP_CONTENT so the next expand starts from normal layout params; a
                // GONE view takes no space whatever its height.
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                v.requestLayout();
                animating = false;
                if (listener != null) listener.collapseEnded(ExpandableLayout.this);
            }
        });
    }

    /**
     * Animates v's height from one value to another in DURATION ms; end runs at the end.
     */
    public static void animateHeight(final View v, int from, int to, AnimatorListenerAdapter end) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        // Moves fast at first and slows near the end.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the layout params and asks for a new
                // layout, so the parent moves the views below along with it.
                v.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.addListener(end);
        animator.setDuration(DURATION);
        animator.start();
    }
}
