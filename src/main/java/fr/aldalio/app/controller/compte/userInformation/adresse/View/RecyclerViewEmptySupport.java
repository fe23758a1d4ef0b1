/*
 * RecyclerView that swaps itself with a separate empty view. Whenever the adapter reports
 * insertions, removals or a full change, it shows the empty view and hides itself when the adapter
 * has no items, and does the reverse otherwise.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.View;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewEmptySupport extends RecyclerView
{
    private View emptyView;

    /**
     * One observer serves every adapter; setAdapter moves it from the old adapter to the new one,
     * so only the current adapter drives the toggle.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver()
    {

        @Override
        public void onChanged()
        {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount)
        {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount)
        {
            checkIfEmpty();
        }
    };

    public RecyclerViewEmptySupport(Context context)
    {
        super(context);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecyclerViewEmptySupport(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    void checkIfEmpty()
    {
        // Does nothing until both an empty view and an adapter are set; setAdapter and
        // setEmptyView both call it, so they can be called in either order.
        if (emptyView != null && getAdapter() != null)
        {
            final boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter)
    {
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null)
        {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null)
        {
            adapter.registerAdapterDataObserver(observer);
        }

        checkIfEmpty();
    }

    public void setEmptyView(View emptyView)
    {
        this.emptyView = emptyView;
        checkIfEmpty();
    }
}
