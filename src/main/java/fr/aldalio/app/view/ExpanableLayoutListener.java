package fr.aldalio.app.view;

/**
 * Told when an ExpandableLayout starts and ends opening or closing its content.
 */
public interface ExpanableLayoutListener {
    void expandStarted(ExpandableLayout expandableLayout, long duration);

    void expandEnded(ExpandableLayout expandableLayout);

    void collapseStarted(ExpandableLayout expandableLayout, long duration);

    void collapseEnded(ExpandableLayout expandableLayout);
}
