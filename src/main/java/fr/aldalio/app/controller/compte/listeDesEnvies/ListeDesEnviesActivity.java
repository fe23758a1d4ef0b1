/*
 * Shows the user's wish list, which the application object holds, as a list of product rows and
 * lets the user open or remove an entry. On each resume, a non-empty application list starts a
 * catalogue request. That request rebuilds wishList with fresh product data in the same order,
 * stores it back on the application, and then wires the list view and its click handlers. The
 * inner adapter reads wishList directly, so each change to that field must be followed by
 * notifyDataSetChanged. A tap fetches the product again by its reference and opens the detail
 * screen, and a long press asks before removing the entry.
 */
package fr.aldalio.app.controller.compte.listeDesEnvies;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.PriceHelper;
import fr.aldalio.app.helper.UrlHelper;
import fr.aldalio.app.model.product.Produit;
import fr.aldalio.app.view.LoadingDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own item-click and long-click listener; both are registered on the list view
 * in getProduits' onFinish, not in onCreate.
 */
public class ListeDesEnviesActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements ListView.OnItemClickListener, ListView.OnItemLongClickListener
{
    /**
     * Rows shown by the adapter, indexed by list position. onResume replaces it and onSuccess
     * fills it.
     */
    private List<Produit> wishList;
    /**
     * Stays null until the first catalogue request finishes and onFinish looks it up, hence the
     * null checks in onResume.
     */
    private ListView lvWishes;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste_de_souhaits);

        setTitle("Liste des envies");
        onCreateBackButton();

        // An empty list lets getCount return 0 before any fetch has run.
        wishList = new LinkedList<>();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // On a later resume the adapter already exists, so its rows are redrawn from the current
        // wishList before anything else changes.
        if(lvWishes != null && lvWishes.getAdapter() != null)
        {
            ((ListeDeSouhaitsAdapter) lvWishes.getAdapter()).notifyDataSetChanged();
        }

        // A non-empty application list triggers a request and hides the empty label. An empty one
        // shows the label and sends no request.
        if(((Aldalio)getApplication()).listeDesEnviesGet().size() > 0)
        {
            // A fresh list is needed because onSuccess clears wishList and then loops over the
            // application list; a separate object keeps that clear from emptying the list the loop
            // reads.
            wishList = new ArrayList<>();
            // The adapter is told at once, so no old row is drawn against the now-empty list while
            // the request runs.
            if(lvWishes != null && lvWishes.getAdapter() != null)
            {
                ((ListeDeSouhaitsAdapter) lvWishes.getAdapter()).notifyDataSetChanged();
            }
            // The request is asynchronous: rows appear only once onSuccess fills wishList and
            // onFinish attaches a new adapter.
            getProduits();
            findViewById(R.id.tv_liste_envies_empty).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.tv_liste_envies_empty).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the activity's wishList field on every call instead of holding its own list, so
     * reassigning the field changes what it shows.
     */
    private class ListeDeSouhaitsAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return wishList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return wishList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the click handlers use the position argument instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());

            // Row views are reused. The checks below set visibility in both branches, so a
            // recycled row drops the previous product's labels.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_liste_de_souhaits, parent, false);
            }

            Produit produit = wishList.get(position);

            // image
            Ion.with((ImageView) convertView.findViewById(R.id.jaquette)).load(produit.getJaquetteUrl());

            //Status
            TextView occasion = (TextView)convertView.findViewById(R.id.Occasion);
            TextView promotion = (TextView)convertView.findViewById(R.id.Promotion);
            TextView bonus = (TextView)convertView.findViewById(R.id.Bonus);

            // A getNeuf() of 0 shows the Occasion label and skips the special-price type check.
            if(produit.getNeuf() == 0)
            {
                occasion.setVisibility(View.VISIBLE);
                promotion.setVisibility(View.GONE);
            }
            else
            {
                // "Promo" shows the promotion label. "Baisse" and any other type hide both
                // labels.
                if(produit.getPrixSpecialType().equals("Promo"))
                {
                    occasion.setVisibility(View.GONE);
                    promotion.setVisibility(View.VISIBLE);
                }
                else if(produit.getPrixSpecialType().equals("Baisse"))
                {
                    occasion.setVisibility(View.GONE);
                    promotion.setVisibility(View.GONE);
                }
                else
                {
                    occasion.setVisibility(View.GONE);
                    promotion.setVisibility(View.GONE);
                }
            }

            // The Bonus label follows isBonus() alone, whatever the Occasion and Promotion choices
            // were.
            if(produit.isBonus())
            {
                bonus.setVisibility(View.VISIBLE);
            }
            else
            {
                bonus.setVisibility(View.GONE);
            }

            // Title
            ((TextView) convertView.findViewById(R.id.title)).setText(produit.getTitre());

            // A non-null genre wins over the format text; the format is shown only when getGenre()
            // returns null.
            if (produit.getGenre() != null)
            {
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getGenre().toString());
            }
            else
            {
                ((TextView) convertView.findViewById(R.id.format)).setText(produit.getFormat());
            }


            //Affichage de la plateforme
            ((TextView) convertView.findViewById(R.id.Console)).setText(produit.getPlateforme());

            //Affichage de la date de sortie
            String date = produit.getDateDeSortieTxt();
            String txt = "Sortie le ";
            Date dateSortie = null;
            // Dates are expected as dd/MM/yyyy and parse to midnight of that day. On a parse
            // failure dateSortie stays null and the prefix stays "Sortie le ".
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            try
            {
                dateSortie = sdf.parse(date);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

            // The parsed release day is at midnight. Today at a later hour on that day is after
            // it, so before() is false and the format comparison sets "Sortie aujourd'hui ". A
            // future day gives "Sortie prévue le " and a past day keeps "Sortie le ". The same-day
            // check runs last so that it has the final say.
            if(dateSortie != null)
            {
                Date dateAujourdhui = new Date();
                if(dateAujourdhui.after(dateSortie))
                {
                }
                if(dateAujourdhui.before(dateSortie))
                {
                    txt = "Sortie prévue le ";
                }
                if(sdf.format(dateAujourdhui).equals(sdf.format(dateSortie)))
                {
                    txt = "Sortie aujourd'hui ";
                }
            }

            // An empty date text hides the row. Otherwise the raw text follows the chosen prefix,
            // even when parsing failed.
            if (!produit.getDateDeSortieTxt().equals(""))
            {
                convertView.findViewById(R.id.date).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.date)).setText(txt + produit.getDateDeSortieTxt());
            }
            else
            {
                convertView.findViewById(R.id.date).setVisibility(View.GONE);
            }

            TextView txtIsAvailable = (TextView) convertView.findViewById(R.id.isAvailable_text);
            LinearLayout linIsAvailable = (LinearLayout) convertView.findViewById(R.id.isAvailable_linear);

            //Si dispo ni en ligne ni en magasin
            if (!produit.getStockWeb() && !produit.getStockMag())
            {
                linIsAvailable.setVisibility(View.VISIBLE);
                txtIsAvailable.setText("Produit non disponible actuellement");
            }
            //Si dispo uniquement en magasin
            if (!produit.getStockWeb() && produit.getStockMag())
            {
                linIsAvailable.setVisibility(View.VISIBLE);
                txtIsAvailable.setText("Disponible uniquement en magasin");
            }
            //Si dispo uniquement en ligne
            if (produit.getStockWeb() && !produit.getStockMag())
            {
                linIsAvailable.setVisibility(View.GONE);
            }
            //Si dispo en ligne et en magasin
            if (produit.getStockWeb() && produit.getStockMag())
            {
                linIsAvailable.setVisibility(View.VISIBLE);
                txtIsAvailable.setText("Disponible en magasin");
            }

            //Affichage de la note
            LinearLayout linNote = (LinearLayout) convertView.findViewById(R.id.ll_produit_search_result_note_redac);

            // The first getNote() children of linNote are coloured, for example a note of 3
            // colours children 0 to 2. linNote must have at least that many ImageView children.
            // A recycled row's stars are cleared first.
            for (int i = 0; i < linNote.getChildCount(); i++)
            {
                ((ImageView) linNote.getChildAt(i)).setImageDrawable(null);
            }
            // Runs getNote() times. Paired with the clearing loop above, it leaves exactly that
            // many coloured stars.
            for (int i = 0; i < produit.getNote(); i++)
            {
                ImageView imgView = (ImageView) linNote.getChildAt(i);
                imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_produit_detail_note_redac_blue));
            }

            // A note of 0 hides the whole star row instead of showing empty stars.
            if (produit.getNote() == 0)
            {
                linNote.setVisibility(View.GONE);
            }
            else
            {
                linNote.setVisibility(View.VISIBLE);
            }


            //Affichage du prix
            TextView tvPrice = (TextView) convertView.findViewById(R.id.Price);
            TextView tvPriceReduc = (TextView) convertView.findViewById(R.id.PriceReduc);

            // A positive special price becomes the main price and the sale price is struck through
            // beside it. For example, a special price of 19.99 against a sale price of 29.99 shows
            // 19.99 with 29.99 crossed out. At zero or below, only the sale price shows.
            if (produit.getPrixSpecial() > 0)
            {
                tvPrice.setText(PriceHelper.formatPriceForFrance(produit.getPrixSpecial()));
                tvPriceReduc.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
                tvPriceReduc.setVisibility(View.VISIBLE);
                // OR-ing the flag keeps the text's other paint flags.
                tvPriceReduc.setPaintFlags(tvPriceReduc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else
            {
                tvPrice.setText(PriceHelper.formatPriceForFrance(produit.getPrixVente()));
                // INVISIBLE, unlike GONE, keeps the view's space in the layout.
                tvPriceReduc.setVisibility(View.INVISIBLE);
            }


            //Affichage du bonus
            TextView tvBonus = (TextView) convertView.findViewById(R.id.tv_produit_search_result_bonus);
            // The row layout may lack this view, so it is looked up and checked first. A bonus
            // title of the text "null" is shown as empty.
            if(tvBonus != null)
            {
                tvBonus.setText((produit.getBonusTitle().equals("null") ? "" : produit.getBonusTitle()));
            }

            return convertView;
        }
    }

    /*------- Gestion du click sur un élément de la liste -------*/
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Position indexes wishList directly, matching the adapter's getItem.
        Produit p = wishList.get(position);

        // The detail screen gets product data from a new request by reference, not the object
        // shown in the list.
        getProduit(p.getRef());
    }
    /*------- Gestion du click sur un élément de la liste -------*/

    /*------- Gestion du click long sur un élément de la liste -------*/
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Final so the dialog's click listener can reach it.
        final Produit p = wishList.get(position);

        new AlertDialog
                .Builder(this)
                .setTitle("Liste des envies")
                .setMessage(String.format("Voulez-vous supprimer %s de votre liste des envies ?", p.getTitre()))
                .setPositiveButton("Oui", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        // After a successful fetch wishList is the application-level list itself
                        // (onSuccess stores it), so the removal reaches that list at once.
                        wishList.remove(p);
                        ((ListeDeSouhaitsAdapter) lvWishes.getAdapter()).notifyDataSetChanged();

                        // The adapter's count is wishList's size, so removing the last entry
                        // brings back the empty label.
                        if(lvWishes.getAdapter().getCount() == 0)
                        {
                            findViewById(R.id.tv_liste_envies_empty).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setNegativeButton("Non", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }
    /*------- Gestion du click long sur un élément de la liste -------*/


    /*------- Gestion de la récupération des produits -------*/
    private void getProduits()
    {
        // Final so the callbacks can read it. It is sent with the request and its order drives the
        // order of the rebuilt wishList.
        final List<Produit> listeDeSouhaits = ((Aldalio)getApplication()).listeDesEnviesGet();

        FragmentManager fm = getSupportFragmentManager();
        final LoadingDialogFragment loadingView = LoadingDialogFragment.newInstance("Chargement…");
        // The loading dialog stays up until onFinish dismisses it, on success and failure alike.
        loadingView.show(fm,"");

        // The request body is built from the user's location under the key "liste_de_souhaits" and
        // sent with the product list.
        String post = AldalioHelper.getMagListByLocation("liste_de_souhaits",AldalioHelper.getUserLocation(),getApplication());
        UrlHelper.with(this).getCatalogueForProduits(listeDeSouhaits, post, new UrlHelper.UrlHelperListener()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject catalogueObject = new JSONObject(response);

                    // Only a valid error object leads to a rebuild. Otherwise wishList stays as
                    // onResume left it and the application list is not replaced.
                    if(AldalioHelper.isJsonValid(catalogueObject.getJSONObject("error")))
                    {
                        JSONArray editeurs = catalogueObject.getJSONArray("editeurs");
                        JSONArray plateformes = catalogueObject.getJSONArray("plateformes");
                        JSONArray linkedDLC = catalogueObject.getJSONArray("linksDLC");
                        JSONArray produits = catalogueObject.getJSONArray("produits");

                        wishList.clear();

                        for(Produit produit : listeDeSouhaits)
                        {
                            // Each stored product is matched by reference in the response. If the
                            // list holds A and B but only A comes back, wishList becomes fresh A
                            // then stored B, so order is kept and no entry is dropped.
                            JSONObject produitJSON = AldalioHelper.getProduitJSON(produit.getRef(), produits);
                            Produit p = produitJSON != null ? new Produit(produitJSON,editeurs,plateformes,linkedDLC) : produit;
                            wishList.add(p);
                        }
                        ((Aldalio)getApplication()).listeDesEnviesSet(wishList);
                    }
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable e)
            {

            }

            // Runs after either callback, so the list view is wired and the loading dialog closed
            // whether or not the request succeeded. The application-level wish list is replaced
            // with wishList only after a successful rebuild in onSuccess.
            @Override
            public void onFinish()
            {
                // A new adapter is attached after each request, so the list shows whatever
                // wishList holds at this point.
                lvWishes = (ListView) findViewById(R.id.lv_liste_de_souhaits);
                lvWishes.setAdapter(new ListeDeSouhaitsAdapter());
                lvWishes.setOnItemClickListener(ListeDesEnviesActivity.this);
                lvWishes.setOnItemLongClickListener(ListeDesEnviesActivity.this);

                loadingView.dismiss();
            }
        });
    }

    private void getProduit(String ref)
    {
        // UrlHelper shows and manages the progress dialog for this request.
        UrlHelper.with(this).withProgressDialog("Produit", null).getProductByRef(ref, getApplication(), new UrlHelper.UrlHelperListener()
        {
            @Override
            public void onSuccess(String response)
            {
                try
                {
                    JSONObject catalogueObject = new JSONObject(response);

                    if (AldalioHelper.isJsonValid(catalogueObject.getJSONObject("error")))
                    {
                        JSONArray editeurs = catalogueObject.getJSONArray("editeurs");
                        JSONArray plateformes = catalogueObject.getJSONArray("plateformes");
                        JSONArray linkedDLC = catalogueObject.getJSONArray("linksDLC");
                        JSONArray produits = catalogueObject.getJSONArray("produits");

                        // Only the first product in the response is used. An empty result opens
                        // nothing.
                        if (produits.length() > 0)
                        {
                            Produit p = new Produit(produits.getJSONObject(0), editeurs, plateformes, linkedDLC);

                            Intent produitDetailIntent = new Intent(getApplicationContext(), ProduitDetailActivity.class);

                            // Récupération de l'objet sélectionner par l'utilisateur
                            Bundle bundle = new Bundle();
                            // putSerializable requires Produit to be Serializable; the detail
                            // activity receives it under the key "produit".
                            bundle.putSerializable("produit", p);

                            produitDetailIntent.putExtras(bundle);

                            // Démarrage de l'activité
                            startActivity(produitDetailIntent);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // A failed fetch leaves the user on the list with no detail screen opened.
            @Override
            public void onFailure(Throwable e)
            {

            }

            @Override
            public void onFinish()
            {

            }
        });
    }
    /*------- Gestion de la récupération des produits -------*/
}
