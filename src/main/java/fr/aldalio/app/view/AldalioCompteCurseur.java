/*
 * Sizes this frame layout from its width constraint by passing the width spec for both dimensions,
 * so its height follows its width. For example, an exact 150dp width spec also measures as 150dp
 * high.
 */
package fr.aldalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AldalioCompteCurseur extends FrameLayout {

	
	public AldalioCompteCurseur(Context context) {
		super(context);
	}

    public AldalioCompteCurseur(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public AldalioCompteCurseur(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	  
	  
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // noinspection SuspiciousNameCombination
        super.onMeasure( widthMeasureSpec, widthMeasureSpec );
    }
}
