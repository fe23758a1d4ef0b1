package fr.aldalio.app.view;

/**
 * Callbacks for each scroll offset change and for the polled scroll stop.
 */
public interface ScrollViewListener {
	void onScrollChanged(ProdDetailScrollView scrollView,
			int x, int y, int oldx, int oldy);
	
	void onScrollStopped();
}
