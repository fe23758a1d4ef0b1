/*
 * Reports every scroll change to a listener and detects the end of scrolling by polling.
 * startScrollerTask records scrollY and re-checks after newCheck milliseconds. If the position is
 * unchanged it calls onScrollStopped; otherwise it records the new position and posts again.
 * Callers must call startScrollerTask to begin detection.
 */
package fr.aldalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ProdDetailScrollView extends ScrollView{

	private ScrollViewListener listener;
	private int initialPosition;
	/**
	 * Polling interval in milliseconds for scrollerTask.
	 */
	private int newCheck = 100;

	public ProdDetailScrollView(Context context) {
		super(context);
	}


	private Runnable scrollerTask;

	public ProdDetailScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	};

	public ProdDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	{
		// Created in an instance initializer, so the task exists whichever constructor runs.
		scrollerTask = new Runnable() {
			public void run() {

				int newPosition = getScrollY();
				// For example, 300 then 300 means stopped, while 300 then 420 stores 420 and
				// checks again later.
				if(initialPosition-newPosition == 0){//has stopped

					if(listener != null){
						listener.onScrollStopped();
					}
				}else{
					initialPosition = getScrollY();
					postDelayed(scrollerTask, newCheck);
				}
			}
		};
	};

	public void setOnScrollListener(ScrollViewListener l){
		listener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);

		if(listener != null){
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	public void startScrollerTask(){

		initialPosition = getScrollY();
		postDelayed(scrollerTask, newCheck);
	}

}
