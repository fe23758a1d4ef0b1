/*
 * Touches reach onInterceptTouchEvent first; it finds the row under the finger and feeds the event
 * to a GestureDetector whose onSingleTapUp returns true only when a tap is released, so a click is
 * reported on that release. A long press is timed by the detector itself and reported from its
 * callback, which looks the row up again. Nothing is handled in onTouchEvent.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.controller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a RecyclerView's rows into item clicks: a tap gives onItemClick, a long press
 * onLongItemClick, each with the row's view and adapter position.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    /**
     * position comes from getChildAdapterPosition, so it can be RecyclerView.NO_POSITION (-1) when
     * the row has no settled adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onLongItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The callback gets no row, so the row under the press point is looked up again
                // here.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemClickListener.this.listener != null) {
                    RecyclerItemClickListener.this.listener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector is only fed when a row is under the touch and a listener is set, because of
        // the short-circuit. Returning true on the tap's release intercepts the gesture, so the
        // row's own views get a cancel instead of the release.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }

    /**
     * Left empty because clicks are already reported while intercepting.
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
