/*
 * Shows one catalogue product read from the launching intent and wires up everything it offers.
 * onCreate fills the header, prices, stock text, picture strip, detail rows and description, and
 * hides each part the product has no value for. It then shows or hides each action view and routes
 * all of them, plus the gallery thumbnails, to onClick. onClick starts the matching screen, adds
 * the product to the basket, toggles the wish list or fires a video action. The wish list lives in
 * the Aldalio application object, and its label is re-read from there after each toggle.
 */
package fr.aldalio.app.controller.catalogue;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.panier.produits.controllers.PanierActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.OpenLinkingHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.helper.json.JSONProduct;
import fr.aldalio.app.model.jsonView.JSONAction;
import fr.aldalio.app.model.jsonView.JSONActionConstants;
import fr.aldalio.app.model.basket.BasketLoaderNicolas;
import fr.aldalio.app.model.basket.ProductInBasket;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.view.ProdDetailScrollView;
import fr.aldalio.app.view.ScrollViewListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product sheet of the Produit passed in "produit". With "booking" (deep link bookProduct) the
 * reservation screen opens straight away for a product that can be reserved.
 */
public class ProduitDetailActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, ScrollViewListener {

    /**
     * Read once from the intent in onCreate and handed on to every screen started from here. The
     * extra must be present, because onCreate dereferences it straight away.
     */
    private Produit produit;
    /**
     * Built once by buildDlcList. Its size decides whether the DLC action shows, and the same list
     * is passed to the DLC screen.
     */
    private ArrayList<Produit> dlcList;
    /**
     * Kept so setEnviesText can relabel it after each toggle; the view itself is always shown.
     */
    private TextView tvEnvies;
    /**
     * Its bottom edge is the scroll threshold used by onScrollChanged.
     */
    private View titleView;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        setContentView(R.layout.activity_produit_detail);

        produit = (Produit) getIntent().getSerializableExtra("produit");

        // The action bar starts with no title; onScrollChanged fills it in once the on-page title
        // is out of sight.
        setTitle("");
        onCreateBackButton();

        ((ProdDetailScrollView) findViewById(R.id.sv_prod_detail)).setOnScrollListener(this);

        // Ion loads the cover asynchronously into the view.
        Ion.with((ImageView) findViewById(R.id.iv_prod_detail_jaquette)).load(produit.getJaquetteUrl());

        titleView = findViewById(R.id.tv_prod_detail_titre);
        ((TextView) titleView).setText(produit.getTitre());
        // Platform and format share one line through join: platform A and format B give "A - B",
        // and a missing one leaves only the other.
        setTextOrHide(R.id.tv_prod_detail_plateforme, join(produit.getPlateforme(), produit.getFormat()));
        setTextOrHide(R.id.tv_prod_detail_editeur, produit.getEditeur());
        setTextOrHide(R.id.tv_prod_detail_date, produit.getDateDeSortieTxt());
        // etatText can return an empty string, and setTextOrHide then hides the line.
        setTextOrHide(R.id.tv_prod_detail_etat, etatText());

        // Each of these steps fills only its own views, so their order does not matter.
        setPrices();
        setStocksText();
        setImages();
        setDetails();

        // The literal string "null" counts as no description, as it does in setTextOrHide.
        if (produit.getDesc() != null && !produit.getDesc().equals("null")) {
            ((TextView) findViewById(R.id.tv_prod_detail_desc)).setText(Html.fromHtml(produit.getDesc()));
        } else {
            findViewById(R.id.tv_prod_detail_desc).setVisibility(View.GONE);
        }

        // Actions: each one is shown only when the product offers it.
        setAction(R.id.tv_prod_detail_panier, Aldalio.inAppSales && produit.getStockWeb());
        setAction(R.id.tv_prod_detail_resa, produit.isReservation());
        setAction(R.id.tv_prod_detail_stocks, produit.isStocks());
        // Bonus needs both the flag and at least one element, so the bonus screen is never opened
        // with an empty list.
        setAction(R.id.tv_prod_detail_bonus, produit.isBonus() && produit.getBonusElements() != null && produit.getBonusElements().size() > 0);
        setAction(R.id.tv_prod_detail_video, produit.getCodeVideo() != null && produit.getCodeVideo().length() > 0);
        // Must be built before the next call, because its size decides whether the DLC action is
        // visible.
        dlcList = buildDlcList();
        setAction(R.id.tv_prod_detail_dlc, dlcList.size() > 0);
        tvEnvies = (TextView) findViewById(R.id.tv_prod_detail_envies);
        tvEnvies.setOnClickListener(this);
        setEnviesText();

        // Reports the viewed product through OpenLinkingHelper.
        OpenLinkingHelper.Companion.sendShowProduct(getApplicationContext(), produit);

        // Only on a fresh start: after a recreation such as a rotation, savedInstanceState is
        // non-null, and without this check the reservation screen would open again. A booking link
        // for a product that cannot be reserved just shows the sheet.
        if (savedInstanceState == null && getIntent().getBooleanExtra("booking", false) && produit.isReservation()) {
            startReservation();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_prod_detail_panier:
                addToBasket();
                break;
            case R.id.tv_prod_detail_resa:
                startReservation();
                break;
            case R.id.tv_prod_detail_stocks:
                intent = new Intent(this, ProduitStocks.class);
                // The stocks screen gets the reference under "stocksIntentKey" as well as the
                // whole product.
                intent.putExtra("stocksIntentKey", produit.getRef());
                intent.putExtra("configTitle", "produit_stocks");
                intent.putExtra("produit", produit);
                startActivity(intent);
                break;
            case R.id.tv_prod_detail_bonus:
                intent = new Intent(this, ProduitDetailBonusActivity.class);
                intent.putExtra(JSONProduct.prodBonusIntentKey, produit);
                startActivity(intent);
                break;
            case R.id.tv_prod_detail_dlc:
                intent = new Intent(this, ProduitDetailDLCListActivity.class);
                intent.putExtra("dlcListKey", dlcList);
                startActivity(intent);
                break;
            case R.id.tv_prod_detail_envies:
                toggleEnvies();
                break;
            case R.id.tv_prod_detail_video:
                // The product's video is found by its code through the video API, as a news tile's showVideo does.
                try {
                    new JSONAction(new JSONObject().put(JSONActionConstants.ELEMENT_ACTION_NAME, JSONActionConstants.showVideo)
                            .put(JSONActionConstants.ELEMENT_ACTION_TARGET, produit.getCodeVideo())).fireAction(this);
                } catch (Exception e) {
                    // A failure to build the JSON or to fire the action is only printed, and the
                    // sheet stays as it is.
                    e.printStackTrace();
                }
                break;
            default:
                // Gallery thumbnails carry their index as tag.
                if (v.getTag() instanceof Integer) {
                    intent = new Intent(this, ProduitDetailGalleryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("produit", produit);
                    // The index chooses which picture the gallery opens on.
                    bundle.putInt("indexGallery", (Integer) v.getTag());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Runs on each scroll step. For example, with the title's bottom at 300 px, y = 350 puts the
     * title in the action bar and y = 200 clears it again.
     */
    @Override
    public void onScrollChanged(ProdDetailScrollView scrollView, int x, int y, int oldx, int oldy) {
        // The product title moves to the action bar once its own line has scrolled out of sight.
        setTitle(y > titleView.getBottom() ? produit.getTitre() : "");
    }

    /**
     * Nothing to do here; onScrollChanged has already set the title.
     */
    @Override
    public void onScrollStopped() {
    }

    /**
     * Shared by the reservation action and the "booking" start path. The reservation screen reads
     * the product under "ResaProd".
     */
    private void startReservation() {
        Intent intent = new Intent(this, ProdDetailReservationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ResaProd", produit);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Adds the product to the basket shared through the application, then asks the manager to send
     * it with ajoutPanier.
     */
    private void addToBasket() {
        final BasketManager basketManager = ((Aldalio) getApplication()).basketManagerGet();
        basketManager.addElementToBasket(new ProductInBasket(produit));

        final View button = findViewById(R.id.tv_prod_detail_panier);
        // Disabled until a callback arrives, so taps made while waiting do not add the product
        // again.
        button.setEnabled(false);
        // The server prices the basket; the basket screen opens once it has answered.
        basketManager.ajoutPanier(new BasketLoaderNicolas() {
            @Override
            public void success() {
                button.setEnabled(true);
                startActivity(new Intent(ProduitDetailActivity.this, PanierActivity.class));
            }

            @Override
            public void failure() {
                // The button comes back in both outcomes. The element added above is not taken out
                // here.
                button.setEnabled(true);
                AldalioHelper.showConnectionError(ProduitDetailActivity.this);
            }
        });
    }

    /**
     * Flips the product's membership in the application's wish list and shows a toast naming the
     * change.
     */
    private void toggleEnvies() {
        Aldalio app = (Aldalio) getApplication();
        if (app.listeDesEnviesContainsProduit(produit)) {
            app.listeDesEnviesRemoveProduct(produit);
            Toast.makeText(this, R.string.prod_detail_envies_removed, Toast.LENGTH_SHORT).show();
        } else {
            app.listeDesEnviesAddProduct(produit);
            Toast.makeText(this, R.string.prod_detail_envies_added, Toast.LENGTH_SHORT).show();
        }
        // The wish list is kept in the account data files.
        AldalioHelper.storePrefs(this);
        // Relabels afterwards, so the action offers the opposite of the new state.
        setEnviesText();
    }

    /**
     * Shows "remove" while the product is listed and "add" otherwise.
     */
    private void setEnviesText() {
        tvEnvies.setText(((Aldalio) getApplication()).listeDesEnviesContainsProduit(produit)
                ? R.string.prod_detail_envies_remove : R.string.prod_detail_envies_add);
    }

    /**
     * With a special price above 0, that price is the main one and the sale price is struck
     * through; for example, special 39.99 and sale 59.99 show 39.99 beside a struck 59.99. With no
     * special price, the sale price shows alone.
     */
    private void setPrices() {
        TextView prix = (TextView) findViewById(R.id.tv_prod_detail_prix);
        TextView prixBarre = (TextView) findViewById(R.id.tv_prod_detail_prix_barre);
        if (produit.getPrixSpecial() > 0) {
            prix.setText(PriceHelper.formatPriceForFrance(produit.getPrixSpecial()));
            prixBarre.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
            prixBarre.setPaintFlags(prixBarre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            prix.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
            prixBarre.setVisibility(View.GONE);
        }

        // The trade-in line shows only for a positive price.
        if (produit.getPrixReprise() > 0) {
            setTextOrHide(R.id.tv_prod_detail_reprise, getString(R.string.prod_detail_reprise) + " " + PriceHelper.formatPriceForFrance(produit.getPrixReprise()));
        } else {
            findViewById(R.id.tv_prod_detail_reprise).setVisibility(View.GONE);
        }

        // The three tiers show together when any of them is positive; for example, 10, 0 and 20
        // give "10 / 0 / 20".
        if (produit.getPtFidClassic() > 0 || produit.getPtFidStar() > 0 || produit.getPtFidPremium() > 0) {
            setTextOrHide(R.id.tv_prod_detail_points, getString(R.string.prod_detail_points) + " " + produit.getPtFidClassic()
                    + " / " + produit.getPtFidStar() + " / " + produit.getPtFidPremium());
        } else {
            findViewById(R.id.tv_prod_detail_points).setVisibility(View.GONE);
        }
    }

    /**
     * The web line is always present, and each shop count adds a line only when positive. For
     * example, web stock, 3 available and 0 limited give two lines.
     */
    private void setStocksText() {
        String text = getString(produit.getStockWeb() ? R.string.prod_detail_stock_web : R.string.prod_detail_stock_web_no);
        if (produit.getStocks_avail_num() > 0) {
            text += "\n" + getString(R.string.prod_detail_stock_mag) + " " + produit.getStocks_avail_num();
        }
        if (produit.getStocks_limited_num() > 0) {
            text += "\n" + getString(R.string.prod_detail_stock_mag_limited) + " " + produit.getStocks_limited_num();
        }
        ((TextView) findViewById(R.id.tv_prod_detail_stock)).setText(text);
    }

    /**
     * Adds one thumbnail per image URL, each 120x90 dp and tagged with its index so the default
     * branch of onClick can open the gallery there.
     */
    private void setImages() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_prod_detail_images);
        // With no URLs, the whole horizontal strip is hidden.
        if (produit.getImgUrls() == null || produit.getImgUrls().size() == 0) {
            findViewById(R.id.hsv_prod_detail_images).setVisibility(View.GONE);
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < produit.getImgUrls().size(); i++) {
            View item = inflater.inflate(R.layout.view_prod_detail_img, ll, false);
            ImageView iv = (ImageView) item.findViewById(R.id.iv_prod_detail_img);
            Ion.with(iv).load(produit.getImgUrls().get(i));
            item.setLayoutParams(new LinearLayout.LayoutParams(dp(120), dp(90)));
            item.setTag(i);
            item.setOnClickListener(this);
            ll.addView(item);
        }
    }

    /**
     * Adds genre, then age, then each entry of the free details map as a "key : value" row; the
     * map's rows follow its iteration order.
     */
    private void setDetails() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_prod_detail_details);
        if (produit.getGenre() != null) addDetail(ll, getString(R.string.prod_detail_genre), produit.getGenre().toString());
        if (produit.getAge() != null && !produit.getAge().equals("null")) addDetail(ll, getString(R.string.prod_detail_age), produit.getAge());
        if (produit.getDetails() != null) {
            for (Map.Entry<String, String> entry : produit.getDetails().entrySet()) {
                addDetail(ll, entry.getKey(), entry.getValue());
            }
        }
        // The block is hidden when no row was added.
        if (ll.getChildCount() == 0) ll.setVisibility(View.GONE);
    }

    private void addDetail(LinearLayout ll, String key, String value) {
        TextView tv = new TextView(this);
        tv.setText(key + " : " + value);
        tv.setPadding(0, dp(2), 0, dp(2));
        ll.addView(tv);
    }

    /**
     * The DLCs of this product are the "linksDLC" entries whose "dlc" names its reference. Each
     * becomes a light Produit (ref, title, release date, price); the list screen reloads the full
     * product by ref.
     */
    private ArrayList<Produit> buildDlcList() {
        ArrayList<Produit> list = new ArrayList<>();
        if (produit.getLinksDLC() == null) return list;
        for (HashMap<String, String> link : produit.getLinksDLC()) {
            // An entry is skipped when it has no "ref" or its "dlc" does not equal this product's
            // reference. A product with no reference gets no DLCs at all.
            if (link.get("ref") == null || produit.getRef() == null || !produit.getRef().equals(link.get("dlc"))) continue;
            try {
                JSONObject json = new JSONObject();
                json.put("ref", link.get("ref"));
                json.put("titre", link.get("titre"));
                json.put("datesortie_texte", link.get("datesortie_texte"));
                // Price is set only when present; the other fields are put as they are.
                if (link.get("prix_vente") != null) json.put("prix_vente", link.get("prix_vente"));
                json.put("prix_special_type", ""); // the lists compare it, so it must not stay null
                list.add(new Produit(json, new JSONArray(), new JSONArray(), null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * A used product (getNeuf() is 0) gets the used label, and a promo or price-drop type is
     * appended through join. Used plus promo gives "used - type", new plus promo gives just the
     * type, and neither gives an empty string.
     */
    private String etatText() {
        String etat = "";
        if (produit.getNeuf() == 0) etat = getString(R.string.prod_detail_occasion);
        String type = produit.getPrixSpecialType();
        if (JSONProduct.prodPrixPromoType.equals(type) || JSONProduct.prodPrixBaisseType.equals(type)) {
            // Passing null for an empty state makes join return the type alone, with no leading
            // separator.
            etat = join(etat.length() > 0 ? etat : null, type);
        }
        return etat;
    }

    /**
     * The listener is set even on hidden views; a GONE view receives no clicks.
     */
    private void setAction(int id, boolean visible) {
        View v = findViewById(id);
        v.setVisibility(visible ? View.VISIBLE : View.GONE);
        v.setOnClickListener(this);
    }

    /**
     * Null, empty or the literal "null" all hide the line instead of showing it.
     */
    private void setTextOrHide(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        if (text == null || text.length() == 0 || text.equals("null")) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    /**
     * "null" and empty strings count as missing. When both are missing, b is returned as it is,
     * which setTextOrHide then hides.
     */
    private static String join(String a, String b) {
        if (a == null || a.equals("null") || a.length() == 0) return b;
        if (b == null || b.equals("null") || b.length() == 0) return a;
        return a + " - " + b;
    }

    /**
     * Scales by screen density and truncates; for example, 120 dp gives 240 px at density 2.0 and
     * 180 px at 1.5.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
