/*
 * Shows a pushed message described by JSON, either as a coloured text card with cancel and action
 * buttons or as a remote image sized to the screen. getInstance stores the JSON as a string
 * argument. onCreateView parses it and fills a text message at once, or flags an image message so
 * that onViewCreated loads the bitmap through Ion. Both buttons only report to the listener given
 * by setListener; the dialog never closes itself on a click. onStart then walks up the dialog's
 * view parents, forcing their widths to wrap content.
 */
package fr.aldalio.app.controller.accueil;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalMessageDialog extends DialogFragment implements View.OnClickListener {

    private PersonalMessageDialogListener listener;
    /**
     * Parsed in onCreateView and read again by onViewCreated for image messages.
     */
    JSONObject msg;
    private ProgressBar pb;
    private static final String INTENT_KEY = "INTENT_KEY";
    private View v;
    /**
     * Set only when "type" is "image"; any other or missing type leaves it false, and the layout
     * is then shown as inflated (no text branch runs either).
     */
    private boolean image = false;

    /**
     * The JSON is turned into a string because a Bundle cannot hold a JSONObject; the dialog keeps
     * its own copy in its arguments.
     */
    public static PersonalMessageDialog getInstance(JSONObject json) {
        PersonalMessageDialog d = new PersonalMessageDialog();
        Bundle b = new Bundle();
        b.putString(INTENT_KEY, json.toString());
        d.setArguments(b);
        return d;
    }

    public void setListener(PersonalMessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in the field v so that onStart can pass it to forceWrapContent once the dialog
        // window holds it.
        v = inflater.inflate(R.layout.dialog_personnal_message, null);
        pb = (ProgressBar) v.findViewById(R.id.pb_pm_dialog);

        // JSON
        try {
            // A malformed argument is only printed; the inflated layout is still returned
            // unchanged.
            msg = new JSONObject(getArguments().getString(INTENT_KEY));

            if (msg.has("type")) {
                if (msg.getString("type").equals("image")) {
                    image = true;
                } else if (msg.getString("type").equals("text")) {
                    handleTextMsg(v, msg);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (image) {
            handleImgMsg(view, msg);
        }
    }

    private void handleImgMsg(final View view, JSONObject msg) {
        view.findViewById(R.id.ll_pm_dialog_text).setVisibility(View.GONE);
        final ImageView ivMsg = (ImageView) view.findViewById(R.id.iv_pm_dialog_img);
        ivMsg.setVisibility(View.VISIBLE);

        // Taille max de l'image : 70 % de l'écran
        double ratio;
        // Scales the longer side to 70 % of the matching screen side, keeping the aspect ratio.
        // Example: 800x600 on a 1080-wide screen gives 1080*0.7/800 = 0.945, so 756x567. A square
        // image takes the height branch.
        try {
            double w = msg.getDouble("width");
            double h = msg.getDouble("height");

            // Dimension max
            if (w > h) {
                // Image au format Paysage
                ratio = AldalioHelper.getScreenWidth(getActivity()) * 0.7 / w;
            } else {
                // Image au format Portrait
                ratio = AldalioHelper.getScreenHeight(getActivity()) * 0.7 / h;
            }

            final double finalWDp = w * ratio;
            final double finalHDp = h * ratio;

            // Load img
            String url = msg.getString("urlImage");

            if (url !=null) {
                Log.d("actus", "url : " + url);
                // The load is asynchronous, so setActions below wires the buttons before the
                // bitmap arrives.
                Ion.with(getActivity().getApplicationContext()).load(url).setLogging("Actus_url", Log.DEBUG).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                    @Override
                    public void onCompleted(Exception e, Bitmap result) {
                        try {
                            // A null bitmap (failed download) closes the dialog instead of leaving
                            // the spinner up; an IllegalStateException raised in this callback is
                            // only logged.
                            if (result != null) {
                                pb.setVisibility(View.GONE);
                                // The int casts truncate, so 756.9 becomes 756; filter false
                                // scales without smoothing.
                                Bitmap resizedbitmap = Bitmap.createScaledBitmap(result, (int) finalWDp, (int) finalHDp, false);
                                ivMsg.setImageBitmap(resizedbitmap);
                            } else {
                                dismiss();
                            }
                        } catch (IllegalStateException ilException) {
                            Log.d("Exception : ", "" + ilException);
                        }
                    }
                });
                setActions(view, msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Nothing loads in the text branch, so the spinner is hidden right away.
     */
    private void handleTextMsg(View view, JSONObject msg) {
        view.findViewById(R.id.ll_pm_dialog_text).setVisibility(View.VISIBLE);
        view.findViewById(R.id.iv_pm_dialog_img).setVisibility(View.GONE);
        pb.setVisibility(View.GONE);

        // Paramètres
        try {
            ((TextView) view.findViewById(R.id.tv_pm_dialog_title)).setText(msg.getString("title"));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_descr)).setText(msg.getString("description"));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_cancel)).setText(getString(R.string.cancel));

            // Custom
            setActions(view, msg);
            // setActions ran first, so a bad colour string (Color.parseColor throws
            // IllegalArgumentException) still leaves the buttons wired. It does stop the remaining
            // colours from being set.
            view.setBackgroundColor(Color.parseColor(msg.getString("backgroundcolor")));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_title)).setTextColor(Color.parseColor(msg.getString("fontcolor")));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_descr)).setTextColor(Color.parseColor(msg.getString("fontcolor")));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_cancel)).setTextColor(Color.parseColor(msg.getString("fontcolor")));
            ((TextView) view.findViewById(R.id.tv_pm_dialog_action)).setTextColor(Color.parseColor(msg.getString("fontcolor")));
        } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel is wired in every case; the action button appears only when "actiontext" exists.
     */
    private void setActions(View view, final JSONObject msg) {
        view.findViewById(R.id.tv_pm_dialog_cancel).setOnClickListener(this);

        try {
            if (msg.has("actiontext")) {
                String actionText = msg.getString("actiontext");
                if (actionText.length() > 0) {
                    // Capitalises the first character only, for example "voir plus" becomes "Voir
                    // plus"; an empty text is left empty.
                    actionText = actionText.substring(0, 1).toUpperCase() + actionText.substring(1);
                }
                ((TextView) view.findViewById(R.id.tv_pm_dialog_action)).setText(actionText);
                view.findViewById(R.id.tv_pm_dialog_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            try {
                                // "action" and "target" are read at click time; if either is
                                // missing the listener is not called.
                                listener.clickAction(msg.getString("action"), msg.getString("target"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                view.findViewById(R.id.tv_pm_dialog_action).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only notifies the listener; dismissing the dialog is left to it.
        if (listener != null) {
            listener.clickCancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        forceWrapContent(v);
    }

    /**
     * Climbs from the given view through every parent that is a View, setting each width to
     * WRAP_CONTENT. It stops where the parent is not a View (the cast fails) or where there is no
     * parent. It then requests a layout on the last View reached. If the view has no parent, only
     * the view itself is re-laid out, with its own width left unchanged.
     */
    protected void forceWrapContent(View v) {
        // Start with the provided view
        View current = v;

        // Travel up the tree until fail, modifying the LayoutParams
        do {
            // Get the parent
            ViewParent parent = current.getParent();

            // Check if the parent exists
            if (null != parent) {
                // Get the view
                try {
                    current = (View) parent;
                } catch (ClassCastException e) {
                    // This will happen when at the top view, it cannot be cast to a View
                    break;
                }

                // Modify the layout
                current.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        } while (current.getParent() != null);

        // Request a layout to be re-done
        current.requestLayout();
    }

    /**
     * Interface qui gère l'évènement click
     */
    public interface PersonalMessageDialogListener {
        /**
         * Click sur l'annulation
         */
        void clickCancel();

        /**
         * Click d'une action
         * @param action
         * @param target
         */
        void clickAction(String action, String target);
    }
}
