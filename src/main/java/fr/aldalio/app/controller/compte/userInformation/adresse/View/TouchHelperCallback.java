/*
 * ItemTouchHelper callback that lets list items be dragged up and down after a long press and
 * swiped toward the start edge. Each move and each swipe is passed on to the adapter given at
 * construction.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.View;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class TouchHelperCallback extends ItemTouchHelper.Callback
{
    //notify adapter call the ItemTouchHelperAdapter methods.
    public interface ItemTouchHelperAdapter
    {
        void onItemMove(int fromPosition, int toPosition);
        void onItemDismiss(int position);
    }

    //notify interested activitys that one user has just requested to drag an item
    public interface OnStartDragListener
    {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }


    private final ItemTouchHelperAdapter mAdapter;

    public TouchHelperCallback(ItemTouchHelperAdapter adapter)
    {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled()
    {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled()
    {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
    {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // START is the left edge in left-to-right layouts and the right edge in right-to-left
        // ones; END swipes are not allowed.
        final int swipeFlags = ItemTouchHelper.START;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target)
    {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true makes ItemTouchHelper treat every move as done, so the adapter has to
        // reorder its data in onItemMove for the list to match.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
    {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
