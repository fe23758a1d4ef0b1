/*
 * Sizes this image view from its height constraint by passing the height spec for both dimensions,
 * so the width follows the height. For example, an exact 200dp height spec also measures as 200dp
 * wide.
 */
package fr.aldalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AldalioActusImageView extends ImageView {

	public AldalioActusImageView(Context context) {
		super(context);
	}

    public AldalioActusImageView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public AldalioActusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	  
	  
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        // noinspection SuspiciousNameCombination
        super.onMeasure( heightMeasureSpec, heightMeasureSpec );
    }
}
