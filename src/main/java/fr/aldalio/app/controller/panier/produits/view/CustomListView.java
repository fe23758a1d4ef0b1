/*
 * A ListView that, after its first measure pass, hands itself once to BasketUtils.getListViewSize
 * and then skips that call on later passes.
 */
package fr.aldalio.app.controller.panier.produits.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import fr.aldalio.app.helper.BasketUtils;

public class CustomListView extends ListView {

    Context context;
    /**
     * This flag is public, so other code can set it back to true to run the size call again on the
     * next measure.
     */
    public Boolean onMesureR = true;

    public CustomListView(Context context,AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if( onMesureR ) {
            BasketUtils.getListViewSize(this);
            onMesureR = false;
        }
    }
}
