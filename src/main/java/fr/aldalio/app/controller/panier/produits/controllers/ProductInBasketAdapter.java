/*
 * Builds each basket row from a ProductInBasket, showing its name, quantity-scaled prices,
 * platform, image, coloured badges, bonus text and a warranty checkbox. Row views are reused
 * through a holder kept in the view's tag. Row actions do not change the list here. Choosing a
 * warranty, picking a quantity or deleting opens a dialog and then reports the row position or
 * product reference to the OnDataChangeListener set by setOnDataChangeListener, and that
 * listener's owner applies the change. Each clickable view stores its row position in its tag,
 * which the handlers read back to find the item. Dialogs are built on the parent activity, while
 * inflation, strings and the web page launch use the application context.
 */
package fr.aldalio.app.controller.panier.produits.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.panier.produits.view.CustomListView;
import fr.aldalio.app.controller.panier.produits.view.CustomTextView;
import fr.aldalio.app.helper.BasketUtils;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.model.basket.Garantie;
import fr.aldalio.app.model.basket.Pastille;
import fr.aldalio.app.model.basket.ProductInBasket;
import fr.aldalio.app.model.basket.Quantity;
import fr.aldalio.app.view.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class ProductInBasketAdapter extends ArrayAdapter<ProductInBasket> {

    /**
     * Application context, used for inflation, strings, colours and starting the web page
     * activity. Dialogs need an activity window, so they use parentActivity instead.
     */
    private Context context;
    private Activity parentActivity;
    /**
     * Stays null until setOnDataChangeListener is called. Every callback is guarded, so until then
     * clicks only open dialogs and change nothing.
     */
    private OnDataChangeListener dataChangeListener;
    /**
     * Passes 0 as the layout resource because getView inflates its own row layout. The list goes
     * to ArrayAdapter, which is what getItem reads from.
     */
    ProductInBasketAdapter(Activity parentActivity, List<ProductInBasket> products) {
        super(parentActivity.getApplicationContext(), 0, products);
        this.context = parentActivity.getApplicationContext();
        this.parentActivity = parentActivity;
    }

    /**
     * A recycled convertView still shows the previous item. Every widget state is therefore set in
     * both branches, and the badge container is emptied before refilling, so no stale value
     * remains.
     */
    @Override
    public @NonNull View getView(final int position, View convertView, @NonNull ViewGroup parent) {


        final ProductInBasket productInBasket = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_product_basket, parent, false);
        }
        // A freshly inflated row has no tag, so the holder and its findViewById lookups are built
        // once per row view and reused afterwards.
        final ProductInBasketViewHolder viewHolder = (ProductInBasketViewHolder) convertView.getTag();
        final ProductInBasketViewHolder viewHolderFinal;
        if (viewHolder == null) {
            viewHolderFinal = new ProductInBasketViewHolder();
            viewHolderFinal.name = convertView.findViewById(R.id.label_product_name);
            viewHolderFinal.quantite = convertView.findViewById(R.id.label_product_quantity);
            viewHolderFinal.prix_remise = convertView.findViewById(R.id.label_product_price);
            viewHolderFinal.corresp_machine = convertView.findViewById(R.id.label_product_machine);
            viewHolderFinal.jaquetteImageView = convertView.findViewById(R.id.imageView_product_image);
            viewHolderFinal.garantieCheckbox = convertView.findViewById(R.id.checkBox_indestructible);
            viewHolderFinal.garantieTextview = convertView.findViewById(R.id.checkBox_indestructibletext);
            viewHolderFinal.ll_indestructible = convertView.findViewById(R.id.ll_product_indestructible);
            viewHolderFinal.ll_bonus_parent = convertView.findViewById(R.id.ll_bonus_parent);
            viewHolderFinal.ll_pastilles = convertView.findViewById(R.id.ll_pastilles);
            viewHolderFinal.ll_product_price_barred = convertView.findViewById(R.id.ll_product_price_barred);
            viewHolderFinal.prix_vente = convertView.findViewById(R.id.label_product_price_barred);
            viewHolderFinal.bonus = convertView.findViewById(R.id.label_product_bonus);
            viewHolderFinal.label_price_grarantie = convertView.findViewById(R.id.label_price_grarantie);
            viewHolderFinal.ll_price_grarantie = convertView.findViewById(R.id.ll_price_grarantie);
            viewHolderFinal.quantity_negative_ll = convertView.findViewById(R.id.quantity_negative_ll);
            viewHolderFinal.quantity_negative_label = convertView.findViewById(R.id.quantity_negative_label) ;


            viewHolderFinal.ll_product_in_basket = (convertView.findViewById(R.id.ll_product_in_basket));
            viewHolderFinal.ll_checkBox_indestructible = (convertView.findViewById(R.id.ll_checkBox_indestructible));
            viewHolderFinal.ll_number_product = (convertView.findViewById(R.id.ll_number_product));
            viewHolderFinal.ll_product_delete = (convertView.findViewById(R.id.ll_product_delete));
            viewHolderFinal.image_int = convertView.findViewById(R.id.image_int);
            viewHolderFinal.deleteImageView = convertView.findViewById(R.id.product_basket_delete_image_view);
            viewHolderFinal.ic_dropdown = convertView.findViewById(R.id.iv_dropdown);
            convertView.setTag(viewHolderFinal);
        } else {
            viewHolderFinal = viewHolder;
        }

        /** suppression des pastilles précédentes avant affichage */
        viewHolderFinal.ll_pastilles.removeAllViews();
        // A null badge list is treated as zero badges. Each badge needs a non-null message and
        // colour.
        int nombrePastilles = (productInBasket.getPastilles() != null) ? productInBasket.getPastilles().size() : 0;
        for(int i=0; i < nombrePastilles; i++) {
            Pastille pastille = productInBasket.getPastilles().get(i);
            CustomTextView textView = new CustomTextView(context);
            textView.setText(pastille.getMessage().toUpperCase());
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(BasketUtils.getDp(context, 3));

            GradientDrawable background = new GradientDrawable();
            // The colour is stored without the leading '#', so one is prefixed: "FF0000" becomes
            // "#FF0000". Color.parseColor throws IllegalArgumentException for a value it cannot
            // parse.
            background.setColor(Color.parseColor("#" + pastille.getColor()));
            background.setCornerRadius(8);
            textView.setBackgroundDrawable(background);

            textView.setPadding(BasketUtils.getDp(context, 8), BasketUtils.getDp(context, 3), BasketUtils.getDp(context, 8), BasketUtils.getDp(context, 3));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only a right margin is set, so badges line up horizontally with a gap after each
            // one.
            layoutParams.setMargins(0, 0, BasketUtils.getDp(context, 5), 0);
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setLayoutParams(layoutParams);

            viewHolderFinal.ll_pastilles.addView(textView);
        }

        // The tag is rewritten on every bind because a recycled view may still carry the position
        // of another row.
        viewHolderFinal.image_int.setTag(position);
        viewHolderFinal.image_int.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataChangeListener != null) {
                    // Signals the listener with true before the warranty dialog opens. The
                    // dialog's two buttons later send false.
                    dataChangeListener.setOrientation(true);
                }
                int rowId = (Integer) view.getTag();
                showModaleGarantie(rowId);
            }
        });

        viewHolderFinal.ll_indestructible.setTag(position);
        viewHolderFinal.ll_indestructible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataChangeListener != null) {
                    dataChangeListener.setOrientation(true);
                }
                final int rowId = (Integer) view.getTag();
                showModaleGarantie(rowId);
            }
        });

        //TODO: a  verifier si utile
        viewHolderFinal.ll_number_product.setTag(position);
        // Passes the tapped row layout so the quantity popup can be positioned next to it.
        viewHolderFinal.ll_number_product.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final LinearLayout vs = (LinearLayout) v;
                int row_id = (Integer) v.getTag();

                showModaleQuantity(row_id, vs);
            }
        });


        // Both guarantee objects are dereferenced without a null check, so every product must
        // supply both. The click handlers below capture these same objects.
        final Garantie jeuIndestructible = productInBasket.getGarantieJeuIndestructible();
        final Garantie extensionGarantie = productInBasket.getGarantieExtensionDeGarantie();

        // The checkbox is ticked when either accessible guarantee is selected. A selected
        // guarantee that is not accessible does not count.
        Boolean selectedByUser = false;
        if (jeuIndestructible.getAccessible()) {
            if (jeuIndestructible.isSelectedByUserGet()) {
                selectedByUser = true;
            }
        }

        if (extensionGarantie.getAccessible()) {
            if (extensionGarantie.isSelectedByUserGet()) {
                selectedByUser = true;
            }
        }


        viewHolderFinal.garantieCheckbox.setChecked(selectedByUser);

        /** Si la garantie étendue est acccessible, on connait seulement son prix dans l'objet Garantie
         * et on est donc obligée de changer le texte et de modifier le label du prix de la garantie
         * */
        if (extensionGarantie.getAccessible()) {
            viewHolderFinal.garantieTextview.setText(R.string.label_garantie_console);
            // The price shown is the unit amount times the quantity: an amount of 2.5 with
            // quantity 3 formats 7.5.
            viewHolderFinal.label_price_grarantie.setText(PriceHelper.formatPriceForFrance(extensionGarantie.getAmount() * productInBasket.getQuantite()));

        }
        // When both guarantees are accessible, this block runs second, so the game guarantee's
        // text and price replace the extension's.
        if (jeuIndestructible.getAccessible()) {
            viewHolderFinal.garantieTextview.setText(R.string.label_garantie_jeux);
            viewHolderFinal.label_price_grarantie.setText(PriceHelper.formatPriceForFrance(jeuIndestructible.getAmount() * productInBasket.getQuantite()));
        }

        if (selectedByUser) {
            viewHolderFinal.ll_price_grarantie.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the price's space reserved, so the row layout does
            // not shift when the box is ticked.
            viewHolderFinal.ll_price_grarantie.setVisibility(View.INVISIBLE);
        }

        // The warranty area is shown when at least one guarantee is accessible and removed
        // entirely otherwise.
        if (extensionGarantie.getAccessible()) {
            viewHolderFinal.ll_indestructible.setVisibility(View.VISIBLE);
        } else {
            if (jeuIndestructible.getAccessible())
                viewHolderFinal.ll_indestructible.setVisibility(View.VISIBLE);
            else
                viewHolderFinal.ll_indestructible.setVisibility(View.GONE);
        }


        viewHolderFinal.garantieCheckbox.setTag(position);

        // By the time onClick runs the CheckBox has already toggled itself, so isChecked() returns
        // the new state.
        viewHolderFinal.garantieCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;
                int rowId = (Integer) v.getTag();

                /** Si la garantie étendue est accessible, et que la checkbox est cochée, ouvrir la modal d'explication de la
                 * garantie étendue, sinon, faire un update de l'item actuel en décochant la checkbox
                 * */
                if (extensionGarantie.getAccessible()) {
                    // Ticking for the extension does not select it directly. The box is unticked
                    // again and the dialog decides, with its buttons reporting true or false.
                    // Unticking reports false straight away.
                    if (checkBox.isChecked()) {
                        showModaleGarantie(rowId);
                        checkBox.setChecked(false);
                    } else {
                        if (dataChangeListener != null) {
                            dataChangeListener.updateItemCheckbox(rowId, false);
                        }
                    }
                }

                /** Cas où la garantie "sortie" (jeu indestructible) est accessible, on fait un update de l'item Actuel et on change le prix associé à Afficher
                 * La valeur de la checkbox dépend de si elle a été check ou non
                 * */
                if (dataChangeListener != null) {
                    // For the game guarantee the tick is applied at once: the price visibility
                    // follows the box and the new state is reported. If both guarantees are
                    // accessible, both blocks run on the same click.
                    if (jeuIndestructible.getAccessible()) {
                        priceVisibility(checkBox.isChecked(), viewHolderFinal);
                        dataChangeListener.updateItemCheckbox(rowId, checkBox.isChecked());
                    }
                }
            }
        });

        // Icons are reassigned on every bind, so recycled rows always show them.
        viewHolderFinal.deleteImageView.setImageResource(R.drawable.ic_delete);
        viewHolderFinal.ic_dropdown.setImageResource(R.drawable.ic_dropdown);
        viewHolderFinal.image_int.setImageResource(R.drawable.ic_guarantee_detail);


        //TODO: a verifier si utile

        viewHolderFinal.ll_checkBox_indestructible.setTag(position);
        // A tap on the area around the checkbox toggles from the model's selection, not from the
        // checkbox. With nothing selected, anySelected is false and newSelected is true: the
        // extension then opens the dialog, while the game guarantee ticks the box, shows the price
        // and reports true.
        viewHolderFinal.ll_checkBox_indestructible.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                int rowId = (Integer) v.getTag();

                // Read at click time from the Garantie objects captured during bind, so the values
                // reflect any change the listener made to those objects since.
                final Boolean extensionSelected = extensionGarantie.isSelectedByUserGet();
                final Boolean indestructibleSelected = jeuIndestructible.isSelectedByUserGet();
                Boolean anySelected = false;
                if (extensionSelected) {
                    anySelected = true;
                } else {
                    anySelected = false;

                }
                if (indestructibleSelected) {
                    anySelected = true;
                }
                boolean newSelected = !anySelected;
                final CheckBox checkBox = viewHolderFinal.garantieCheckbox;

                if (extensionGarantie.getAccessible()) {

                    if (newSelected) {
                        showModaleGarantie(rowId);
                    } else {
                        if (dataChangeListener != null) {
                            checkBox.setChecked(false);
                            dataChangeListener.updateItemCheckbox(rowId, false);

                        }
                    }
                }


                if (dataChangeListener != null) {
                    if (jeuIndestructible.getAccessible()) {
                        priceVisibility(newSelected, viewHolderFinal);
                        checkBox.setChecked(newSelected);
                        dataChangeListener.updateItemCheckbox(rowId, newSelected);
                    }
                }

            }
        });


        // A negative quantity hides deletion and the quantity selector and shows a fixed label
        // with the absolute value: -2 displays "Quantité : 2".
        if (productInBasket.getQuantite() < 0) {
            viewHolderFinal.ll_product_delete.setVisibility(View.GONE);
            viewHolderFinal.ll_number_product.setVisibility(View.GONE);
            viewHolderFinal.quantity_negative_ll.setVisibility(View.VISIBLE);
            String textQuantity = "Quantité : " + String.valueOf(-productInBasket.getQuantite());
            viewHolderFinal.quantity_negative_label.setText(textQuantity);
        } else {
            viewHolderFinal.quantity_negative_ll.setVisibility(View.GONE);
            viewHolderFinal.ll_product_delete.setVisibility(View.VISIBLE);
            viewHolderFinal.ll_number_product.setVisibility(View.VISIBLE);
        }

        /** Delete */
        viewHolderFinal.ll_product_delete.setTag(position);
        // Deletion asks for confirmation first. Only the positive button calls removeItem with the
        // tagged position; the negative button just lets the dialog close.
        viewHolderFinal.ll_product_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                final int row_id = (Integer) vv.getTag();
                final ProductInBasket prodToDelete = getItem(position);

                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
                final AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.setIcon(R.drawable.ic_delete);
                alertDialog.setTitle("Supprimer");
                alertDialog.setMessage("Voulez-vous vraiment supprimer le produit : " + prodToDelete.titleGet() + " ?");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (dataChangeListener != null) {
                                    dataChangeListener.removeItem(row_id);
                                }
                            }
                        });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            }
        });

        viewHolderFinal.name.setText(productInBasket.titleGet());
        // Both the displayed price and the barred price below are quantity times the unit price,
        // e.g. 2 × 19.99 formats 39.98.
        viewHolderFinal.quantite.setText(String.valueOf(productInBasket.getQuantite()));
        viewHolderFinal.prix_remise.setText(PriceHelper.formatPriceForFrance(productInBasket.getQuantite() * productInBasket.priceDisplayForUnitGet()));
        viewHolderFinal.corresp_machine.setText(productInBasket.platformGet());
        // The image is loaded only when a URL is present.
        if (productInBasket.getImage_url() != null) {
            AldalioHelperKT.Companion.loadImageIntoImageView(viewHolderFinal.jaquetteImageView, productInBasket.getImage_url());

        }

        // The barred, non-promotional price appears only when the product says it should;
        // otherwise its layout is removed.
        if (!productInBasket.priceNotPromoShouldBeDisplayed()) {
            viewHolderFinal.ll_product_price_barred.setVisibility(View.GONE);
        } else {
            viewHolderFinal.ll_product_price_barred.setVisibility(View.VISIBLE);
            viewHolderFinal.prix_vente.setText(PriceHelper.formatPriceForFrance(productInBasket.getQuantite() * productInBasket.priceNotPromoForUnitGet()));
        }


        // The bonus and its container are shown only for a non-null, non-empty bonus string.
        if (productInBasket.getBonus() != null && !productInBasket.getBonus().equals("")) {
            viewHolderFinal.bonus.setVisibility(View.VISIBLE);
            viewHolderFinal.ll_bonus_parent.setVisibility(View.VISIBLE);
            viewHolderFinal.bonus.setText(productInBasket.getBonus());
        } else {
            viewHolderFinal.bonus.setVisibility(View.GONE);
            viewHolderFinal.ll_bonus_parent.setVisibility(View.GONE);
        }


        return convertView;
    }

    /**
     * Uses the same rule as getView: visible when selected, INVISIBLE otherwise so the space is
     * kept.
     */
    private void priceVisibility(boolean visibility, ProductInBasketViewHolder viewHolderFinal) {
        if (visibility) {
            viewHolderFinal.ll_price_grarantie.setVisibility(View.VISIBLE);
        } else {
            viewHolderFinal.ll_price_grarantie.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed for
     * startActivity to work from it. The URL is passed under the "site_url" extra.
     */
    private void openBrowser(String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("site_url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    /**
     * Opens a borderless popup listing quantities from 1 to the product's maximum. It is placed to
     * the left of the tapped row with an arrow pointing at it, and is clamped below the action
     * bar.
     */
    private void showModaleQuantity(final int row_id, LinearLayout vs) {
        int[] location = new int[2];
        vs.getLocationOnScreen(location);

        //point de départ de la popup
        final Point p = new Point();
        p.x = location[0];
        p.y = location[1];


        final Dialog dialog = new Dialog(parentActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.modal_item_number);

        final CustomListView listView_quantity = dialog.findViewById(R.id.listView_quantity);

        final ProductInBasket product = getItem(row_id);
        List<Quantity> quantities = new ArrayList<>();
        //nombre de lignes
        int x = product.getMaxQuantity();

        // One entry per allowed quantity. A maximum of 0 or less gives an empty list.
        for (int i = 1; i <= x; i++) {
            quantities.add(new Quantity(i));
        }
        QuantityAdapter quantityAdapter = new QuantityAdapter(context, quantities);
        listView_quantity.setAdapter(quantityAdapter);
        listView_quantity.setClickable(true);

        BasketUtils.getListViewSize(listView_quantity);
        listView_quantity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Quantity itemClick = (Quantity) listView_quantity.getItemAtPosition(position);
                final ProductInBasket product = getItem(row_id);
                // Refreshes the rows before reporting. The listener receives the product reference
                // and the chosen quantity, not the row position.
                updateList();
                if (dataChangeListener != null) {
                    dataChangeListener.quantityChanged(product.getRef(), itemClick.getQuantity());
                }

                dialog.dismiss();
            }
        });


        // The dialog is shown first, then its window attributes are changed and applied with
        // setAttributes further down.
        dialog.show();
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        // The width comes from the row height: a row 80 px high gives 160 + 20 = 180 px.
        wlp.width = vs.getHeight() * 2 + vs.getHeight() / 4;
        wlp.height = BasketUtils.getListViewWidth(listView_quantity);


        ImageView arrow_right = dialog.findViewById(R.id.arrow_right);
        final ViewGroup.MarginLayoutParams arrowLayoutParams = (ViewGroup.MarginLayoutParams) arrow_right.getLayoutParams();

        TypedValue tv = new TypedValue();
        // The top limit is 20 px plus the theme's action bar height when one resolves, e.g. 20 +
        // 168 = 188 px.
        int offset = 20;

        // The candidate top edge centres the popup on the row's top and raises it by a quarter of
        // the row height: row top 600, popup height 300 and row height 80 give 600 − 150 − 20 =
        // 430.
        int x2 = p.y - wlp.height / 2 - vs.getHeight() / 4;
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            offset += TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }


        int y;
        //vérifie si le popup dépasse sur la zone de la barre d'outil
        if (x2 < offset) {
            int arrowMargin = arrowLayoutParams.topMargin - (offset - x2);
            arrowLayoutParams.topMargin = arrowMargin;
            //applique le nouveau margin top
            arrow_right.setLayoutParams(arrowLayoutParams);

            //vérifie si le nouveau margin top chevauche le reste du popup
            final ImageView finalArrow_right = arrow_right;
            // Runs before every draw. It hides the arrow when its on-screen top is less than 1.2
            // times the drawable's height and shows it otherwise. Returning true lets the draw
            // proceed.
            arrow_right.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int[] location = new int[2];
                    finalArrow_right.getLocationOnScreen(location);
                    int y = location[1];

                    if (finalArrow_right.getDrawable() != null && y < finalArrow_right.getDrawable().getIntrinsicHeight() * 1.2) {
                        finalArrow_right.setVisibility(View.GONE);
                    } else {
                        finalArrow_right.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });

            y = offset;
        } else {
            y = x2;
        }
        wlp.y = y;
        // With TOP|LEFT gravity, x and y are absolute screen offsets. This puts the popup's right
        // edge a quarter of the row width to the right of the row's left edge.
        wlp.x = p.x - wlp.width + vs.getWidth() / 4;
        wlp.gravity = Gravity.TOP | Gravity.LEFT;

        window.setAttributes(wlp);

        // A transparent window background leaves only the layout's own shapes visible around the
        // list and arrow.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    }

    private void updateList() {
        this.notifyDataSetChanged();
    }

    /**
     * Fills the warranty dialog for one row. The extension guarantee wins when its amount is
     * non-zero; otherwise the game guarantee's content is used if its amount is non-zero. If both
     * are zero, the layout defaults stay, with the game image.
     */
    private void showModaleGarantie(final int row_id) {

        final Dialog dialog = new Dialog(parentActivity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.modale_garantie);

        ProductInBasket productInBasket = getItem(row_id);
        ImageView imageView_gar = dialog.findViewById(R.id.imageView_gar);
        ImageView imageView3 = dialog.findViewById(R.id.imageView3);
        ImageView ic_interogation = dialog.findViewById(R.id.ic_interogation);
        TextView label_beneficier = dialog.findViewById(R.id.label_beneficier);
        TextView label_product_price = dialog.findViewById(R.id.label_product_price);
        LinearLayout ll_condition = dialog.findViewById(R.id.ll_condition);
        TextView label_en_savoir_plus = dialog.findViewById(R.id.label_en_savoir_plus);
        TextView label_product_name = dialog.findViewById(R.id.label_product_name);
        TextView tvll_condition = dialog.findViewById(R.id.tvll_condition);


        ic_interogation.setImageResource(R.drawable.ic_int);
        imageView3.setImageResource(R.drawable.cloud);
        label_en_savoir_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser("https://www.shop.example/garanties-produits");
            }
        });

        tvll_condition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser("https://www.shop.example/garanties-produits");
            }
        });

        // Unlike the row, this shows the unit amount, not the amount multiplied by the quantity.
        if (productInBasket.getGarantieExtensionDeGarantie().getAmount() != 0) {
            label_product_price.setText(PriceHelper.formatPriceForFrance(productInBasket.getGarantieExtensionDeGarantie().getAmount()));
        } else {
            label_product_price.setText(PriceHelper.formatPriceForFrance(productInBasket.getGarantieJeuIndestructible().getAmount()));
        }

        imageView_gar.setImageResource(R.drawable.garantie_mic);


        if (productInBasket.getGarantieExtensionDeGarantie() != null && productInBasket.getGarantieExtensionDeGarantie().getAmount() != 0) {
            imageView_gar.setImageResource(R.drawable.garantie);
            label_beneficier.setText(R.string.label_produit_console_indestructible);
            label_product_name.setText(R.string.label_garantie_c);
            label_en_savoir_plus.setVisibility(View.GONE);
            ll_condition.setVisibility(View.VISIBLE);
            // The condition line joins two spans: the confirm text with a trailing space in the
            // dark primary colour, then the conditions text in blue.
            SpannableStringBuilder spn = new SpannableStringBuilder();

            SpannableString name = new SpannableString(context.getString(R.string.label_confirmer) + " ");
            name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryDark)), 0, name.length(), 0);
            spn.append(name);

            name = new SpannableString(context.getString(R.string.label_condition));
            name.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_primary)), 0, name.length(), 0);
            spn.append(name);

            tvll_condition.setText(spn, TextView.BufferType.SPANNABLE);
            tvll_condition.setVisibility(View.VISIBLE);

        } else {
            if (productInBasket.getGarantieJeuIndestructible() != null && productInBasket.getGarantieJeuIndestructible().getAmount() != 0) {

                imageView_gar.setImageResource(R.drawable.garantie_mic);
                label_beneficier.setText(R.string.label_produit_jeux_indestructible);
                label_product_name.setText(R.string.label_garantie_jeux);
                label_en_savoir_plus.setVisibility(View.VISIBLE);
                ll_condition.setVisibility(View.GONE);


            }
        }
        // Refusing reports false and accepting reports true. Both also send setOrientation(false)
        // to close the pairing begun with true, and both dismiss the dialog even when no listener
        // is set.
        TextView but_refuser_garantie = dialog.findViewById(R.id.but_refuser_garantie);
        but_refuser_garantie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataChangeListener != null) {
                    dataChangeListener.updateItemCheckbox(row_id, false);
                    dataChangeListener.setOrientation(false);
                }
                dialog.dismiss();
            }
        });

        Button but_valider_garantie = dialog.findViewById(R.id.but_valider_garantie);
        but_valider_garantie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataChangeListener != null) {
                    dataChangeListener.updateItemCheckbox(row_id, true);
                    dataChangeListener.setOrientation(false);
                }
                dialog.dismiss();
            }
        });


        // Only the vertical centring is overridden; the window keeps its default width.
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.gravity = Gravity.CENTER_VERTICAL;
        dialog.getWindow().setAttributes(wlp);
        dialog.show();
    }

    /**
     * Must be called before any row action has an effect, because every callback checks for a
     * listener first.
     */
    void setOnDataChangeListener(OnDataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * In row_id callbacks the value is the adapter position read from a view tag. quantityChanged
     * identifies the product by its reference instead.
     */
    interface OnDataChangeListener {
        void updateItemCheckbox(int row_id, Boolean check);

        void removeItem(int row_id);

        void quantityChanged(String productRef, int quantity);

        void setOrientation(Boolean selected);
    }

    /**
     * Caches the row's child views so each recycled row is looked up only once.
     */
    private class ProductInBasketViewHolder {
        public TextView name;
        TextView quantite;
        TextView prix_remise;
        TextView prix_vente;
        TextView corresp_machine;
        public TextView bonus;
        ImageView jaquetteImageView;
        ImageView deleteImageView;
        CheckBox garantieCheckbox;
        TextView garantieTextview;
        TextView label_price_grarantie;
        LinearLayout ll_indestructible;
        LinearLayout ll_pastilles;
        LinearLayout ll_bonus_parent;
        LinearLayout ll_product_in_basket;
        LinearLayout ll_product_price_barred;
        LinearLayout ll_number_product;
        LinearLayout ll_checkBox_indestructible;
        LinearLayout ll_product_delete;
        LinearLayout ll_price_grarantie;
        LinearLayout quantity_negative_ll;

        ImageView image_int;
        ImageView ic_dropdown;

        TextView quantity_negative_label;
    }
}
