/*
 * A horizontal two-button toggle that inflates its buttons from a layout and reads their images
 * from styled attributes. It keeps a LEFT or RIGHT state. A button click sets the state, recolors
 * both buttons through applyStyleToState, and then forwards the click to any outer listener.
 * setState changes the state from code without notifying that listener.
 */
package fr.aldalio.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import fr.aldalio.app.R;

public class AldalioSwitch extends LinearLayout implements View.OnClickListener {

    private final static String NS = "http://schemas.android.com/apk/res/fr.aldalio.app.uiElements.AldalioSwitch";
    private OnClickListener clickListener;
    private ImageButton buttonLeft;
    private ImageButton buttonRight;

    /**
     * Starts as LEFT in the constructor. Only onClick and setState change it, and each change is
     * followed by applyStyleToState so the colors match.
     */
    private SwitchState state;

    public enum SwitchState {
        LEFT,
        RIGHT
    }

    public AldalioSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);

        state = SwitchState.LEFT;
        
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to root puts the layout's children inside this LinearLayout, which is why
        // findViewById below can find both buttons.
        inflater.inflate(R.layout.aldalio_list_switch, this, true);

        buttonLeft = (ImageButton) findViewById(R.id.btn_left);
        buttonRight = (ImageButton) findViewById(R.id.btn_right);
        TypedArray animArray = context.obtainStyledAttributes(attrs, R.styleable.AldalioSwitch);
        
        // Drawables are read by index, so the order of attributes in the AldalioSwitch
        // styleable decides which goes left and right.
        buttonLeft.setImageDrawable(animArray.getDrawable(0));
        buttonRight.setImageDrawable(animArray.getDrawable(1));
        buttonLeft.setMaxWidth(8421498);
        buttonRight.setMaxWidth(8421498);
        // Colors the buttons for the initial LEFT state before any click happens.
        applyStyleToState();

        buttonLeft.setOnClickListener(this);
        buttonRight.setOnClickListener(this);

        // Recycled only after both drawables have been read from it.
        animArray.recycle();
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_left){
            this.state = SwitchState.LEFT;
            applyStyleToState();
        }else if(v.getId() == R.id.btn_right){
            this.state = SwitchState.RIGHT;
            applyStyleToState();
        }

        // The outer listener receives this switch rather than the inner button, so it calls
        // getState() to learn which side was picked.
        if(clickListener != null){
            clickListener.onClick(this);
        }
    }

    /**
     * The selected side gets colorPrimary and the other side light blue. For example, after a
     * right click, buttonRight is primary and buttonLeft is light blue.
     */
    private void applyStyleToState(){
        if(state == SwitchState.LEFT){
            buttonLeft.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            buttonRight.setBackgroundColor(getResources().getColor(R.color.aldalio_light_blue));
        }else if(state == SwitchState.RIGHT){
            buttonRight.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            buttonLeft.setBackgroundColor(getResources().getColor(R.color.aldalio_light_blue));
        }
    }

    public SwitchState getState() {
        return state;
    }

    /**
     * Updates the state and colors without calling the click listener.
     */
    public void setState(SwitchState state) {
        this.state = state;
        applyStyleToState();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Keeps l in clickListener so that taps on either button reach it after the state update.
        super.setOnClickListener(l);
        clickListener = l;
    }
}
