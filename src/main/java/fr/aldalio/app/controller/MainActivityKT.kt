/*
 * Hosts the app's main screen: a bottom navigation bar switches between five long-lived tab
 * fragments, with one menu of toolbar actions per tab. Tab taps, deep-link actions and state
 * restoration all end up in changeToFragment, which records currentFragment and replaces the
 * content frame. The account tab's fragment is swapped between a login screen and two account
 * variants depending on the application's connection state. The basket tab shows a badge whose
 * text is kept in a field so it survives recreation through the saved-state bundle. Location
 * permission results trigger a GPS request that re-sorts the shop list and redraws the visible
 * tab.
 */
package fr.aldalio.app.controller

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import fr.aldalio.app.Aldalio
import fr.aldalio.app.R
import fr.aldalio.app.controller.accueil.ActualitesFragment
import fr.aldalio.app.controller.accueil.ActualitesWebViewActivity
import fr.aldalio.app.controller.accueil.BrandPresentationActivity
import fr.aldalio.app.controller.catalogue.CatalogueFragment
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity
import fr.aldalio.app.controller.catalogue.search.SearchManagerActivity
import fr.aldalio.app.controller.compte.MonCompteFragment
import fr.aldalio.app.controller.compte.MonCompteReduitFragment
import fr.aldalio.app.controller.compte.login.LoginHomeFragment
import fr.aldalio.app.controller.informations.InformationsActivity
import fr.aldalio.app.controller.magasins.MagasinDetailActivity
import fr.aldalio.app.controller.magasins.MagasinsListFragment
import fr.aldalio.app.controller.magasins.MagasinsMap
import fr.aldalio.app.controller.panier.produits.controllers.PanierFragment
import fr.aldalio.app.controller.scanner.ScannerActivity
import fr.aldalio.app.helper.AKLocationService
import fr.aldalio.app.helper.AKLocationServiceGetLocationObserver
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.AldalioHelper
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.helper.TraceHelperKT
import fr.aldalio.app.helper.UrlHelper
import fr.aldalio.app.helper.location.LocationHelper
import fr.aldalio.app.model.product.Produit

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivityKT : AppCompatActivity() {

    // region var and val

    private val fragment1: Fragment = ActualitesFragment.newInstance()
    private val fragment2: Fragment = MagasinsListFragment.newInstance()
    private val fragment3: Fragment = CatalogueFragment.newInstance()
    /**
     * Kept as var because refreshCompteFragment and onCreate replace it with a login or account
     * fragment; every reader must go through this field, never a cached copy.
     */
    private var fragment4: Fragment = LoginHomeFragment.newInstance()
    private val fragment5 = PanierFragment.newInstance()
    /**
     * Set only by changeToFragment; menus and refreshCurrentFragment read it, so they must not run
     * before the first tab is shown.
     */
    private lateinit var currentFragment: Fragment

    /**
     * Null until the badge layout is inflated into the basket item; basketRemoveBadge resets it to
     * null so the next value re-inflates it.
     */
    private var badgeView: View? = null
    /**
     * Empty string means no badge; this text is written to the saved-state bundle and restored in
     * onCreate.
     */
    private var basketBadgetValue: String = ""

    lateinit var toolbar: ActionBar

    // endregion

    //region onCreate Override

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        setContentView(R.layout.activity_main_kt)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Throws if the theme provides no action bar; every title change relies on this being set
        // before any tab is shown.
        toolbar = supportActionBar!!

        // Restauration de l'onglet sélectionné et du badge du panier
        if (savedInstanceState != null) {
            val navigation = findViewById<BottomNavigationView>(R.id.navigation)
            // Rebuilds the account fragment before the tab is reselected, so a restored account
            // tab shows login or account according to the current connection state.
            refreshCompteFragment()
            if (!Aldalio.inAppSales) {
                // The basket item is removed before restoring the selection, so a saved basket id
                // on a build without in-app sales matches no item.
                navigation.menu.removeItem(R.id.navigation_5_basket)
            }
            // Setting selectedItemId runs the navigation listener, which sets the title and calls
            // changeToFragment for the restored tab.
            navigation.selectedItemId = savedInstanceState.getInt("selectedStateKey")

            val tmpBasketBadgetValue = savedInstanceState.getString("basketValueKey", "")
            if (tmpBasketBadgetValue != "") {
                basketSetValueForBadge(tmpBasketBadgetValue)
            }
        } else {
            val m = application as Aldalio

            if (m.userIsConnected()) {
                val compteClient = m.compteClientGet()

                // Same choice as refreshCompteFragment: a reduced account gets the reduced
                // fragment, any other connected account the full one; a disconnected user keeps
                // the login fragment from the field initialiser.
                fragment4 = if (compteClient.isReduced) MonCompteReduitFragment() else MonCompteFragment()
            }

            val basketManager = m.basketManagerGet()

            // Affiche le nombre de produits du panier dans le badge
            val nbProducts = basketManager.nbProductsInBasket
            // A zero count leaves the badge absent instead of showing "0"; for example 3 products
            // gives the badge text "3".
            if (nbProducts != 0) {
                basketSetValueForBadge(nbProducts.toString())
            }

            toolbar.title = getString(R.string.menu_bottom_1_news)
            // The news tab is shown first so currentFragment is set before any deep-link action
            // below switches to another tab.
            changeToFragment(fragment1)

            // On test si on a recu un appel de URI (intent)
            intent.extras?.let {
                val action = it.getString("urlSchemeAction")
                val value = it.getString("urlSchemeValue")

                // Without an action the extras are ignored; the value may be null and each action
                // decides whether it needs it.
                if (action != null) {
                    Log.v(TraceHelperKT.getClass(localClassName),
                            "View started with arguments action : " + action + " and value : " + value)

                    handleUrlSchemeActions(action, value)
                }
            }

            // Sans vente in-app on supprime le panier du bottom bar
            if (!Aldalio.inAppSales) {
                (findViewById<View>(R.id.navigation) as BottomNavigationView).menu.removeItem(R.id.navigation_5_basket)
            }

            AldalioHelper.printFacebookVersion()
        }
    }

    //endregion

    //region Menus

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Fragments are compared by reference, so after fragment4 is replaced only the new
        // instance gets the account menu; a fragment matching none of the five inflates no menu.
        if (currentFragment == fragment1)
            menuInflater.inflate(R.menu.main_activity_1, menu)
        else if (currentFragment == fragment2)
            menuInflater.inflate(R.menu.main_activity_2, menu)
        else if (currentFragment == fragment3)
            menuInflater.inflate(R.menu.main_activity_3, menu)
        else if (currentFragment == fragment4)
            menuInflater.inflate(R.menu.main_activity_4, menu)
        else if (currentFragment == fragment5)
            menuInflater.inflate(R.menu.main_activity_5, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Throws on a null item; ids not listed fall through to the superclass without doing
        // anything here.
        when (item!!.itemId) {
            R.id.main_action_brand -> showActionBrandActivity()
            R.id.main_action_scan -> showScannerActivity()
            R.id.main_action_search ->  showSearchActivity()
            R.id.main_action_show_infos -> showInfosActivity()
            R.id.main_action_show_mag_map -> showMagMapActivity()
        }

        return super.onOptionsItemSelected(item)
    }

    //endregion

    //region Override Android Methods

    override fun onResume() {
        super.onResume()

        // A location is requested only when none is known yet, so returning to the screen does not
        // re-query once a position exists.
        if (AldalioHelper.getUserLocation() == null)
            LocationHelper.refreshLocation(this)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Position du fragment
        if (outState != null) {
            val navigation = findViewById<BottomNavigationView>(R.id.navigation)
            // Read back under the same key in onCreate to reselect the tab after recreation.
            outState.putInt("selectedStateKey", navigation.selectedItemId)
        }

        // Badget des produits dans le panier
        if (outState != null)
            // Saved even when empty; onCreate treats an empty string as no badge.
            outState.putString("basketValueKey", basketBadgetValue)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked and the request code is ignored, so any granted
        // first permission starts the location request.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_DENIED) {
            // Lance une requête pour récupérer la position GPS de l'utilisateur pour fixer une distance par défaut
            val akLocationServiceGetLocationObserver = object : AKLocationServiceGetLocationObserver {
                // Both outcomes recompute shop distances and reorder the shop list, then redraw
                // the visible tab so the new order appears.
                override fun success(location: Location) {
                    Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())

                    AldalioHelper.setUserLocation(location)
                    AldalioHelper.magasinListSetDistanceFromUser(this@MainActivityKT)
                    AldalioHelper.reorderMagasinListWithActivity(this@MainActivityKT)

                    refreshCurrentFragment()
                }

                override fun failure(message: String?) {
                    Log.v(TraceHelper.getClass(javaClass.name), TraceHelper.getMethodName())

                    // On failure the user position comes from the preferred shop stored locally,
                    // so distances still get a reference point.
                    LocationHelper.setUserLocationByMagPrefLocal()
                    AldalioHelper.magasinListSetDistanceFromUser(this@MainActivityKT)
                    AldalioHelper.reorderMagasinListWithActivity(this@MainActivityKT)

                    refreshCurrentFragment()
                }
            }

            AKLocationService(akLocationServiceGetLocationObserver).startGettingLocation(this)
        }
    }

    //endregion

    //region Listeners

    private val mOnNavigationItemSelectedListener = object:BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {

            val m = application as Aldalio
            // Cleared on every tab selection and set back to true only when the basket tab is
            // chosen.
            m.userIsOnTheBasketOnlySet(false)

            run {
                // Returning true marks the tapped item as selected; an id not listed falls through
                // to false, leaving the selection unchanged.
                when (item.itemId) {
                    R.id.navigation_1_news -> {
                        toolbar.title = getString(R.string.menu_bottom_1_news)
                        changeToFragment(fragment1)
                        return true
                    }
                    R.id.navigation_2_shops -> {
                        toolbar.title = getString(R.string.menu_bottom_2_shops)
                        changeToFragment(fragment2)
                        return true
                    }
                    R.id.navigation_3_catalogue -> {
                        toolbar.title = getString(R.string.menu_bottom_3_catalogue)
                        changeToFragment(fragment3)
                        return true
                    }
                    R.id.navigation_4_account -> {
                        toolbar.title = getString(R.string.menu_bottom_4_account)
                        changeToFragment(fragment4)
                        return true
                    }
                    R.id.navigation_5_basket -> {
                        toolbar.title = getString(R.string.menu_bottom_5_basket)
                        changeToFragment(fragment5)
                        m.userIsOnTheBasketOnlySet(true)
                        return true
                    }
                }
            }

            return false
        }
    }

    //endregion

    //region Methods Publics

    fun basketSetValueForBadge(text: String) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Stored before the view lookup, so the value is kept for saving state even when the badge
        // cannot be shown.
        this.basketBadgetValue = text

        if (badgeView == null) {
            val bottomNavigationMenuView = (findViewById<BottomNavigationView>(R.id.navigation)).getChildAt(0) as BottomNavigationMenuView
            // Child 4 is the fifth item, the basket; without in-app sales only four items remain,
            // getChildAt returns null and no badge is created.
            val v = bottomNavigationMenuView.getChildAt(4) ?: return
            val itemView = v as BottomNavigationItemView

            // Inflated with the menu view as parent only for layout parameters; attachment is done
            // explicitly on the basket item.
            badgeView = LayoutInflater.from(this).inflate(R.layout.menu_badge, bottomNavigationMenuView, false)

            itemView.addView(badgeView)
        }
        // Looked up from the whole activity, so it finds the TextView inside the badge inflated
        // above.
        val textViewBadge = findViewById<TextView>(R.id.menu_badge_textView)
        textViewBadge.text = basketBadgetValue
    }

    fun basketRemoveBadge() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Calling this with no badge does nothing; afterwards basketSetValueForBadge inflates a
        // fresh badge.
        if (badgeView != null) {
            val bottomNavigationMenuView = (findViewById<BottomNavigationView>(R.id.navigation)).getChildAt(0) as BottomNavigationMenuView
            val itemView = bottomNavigationMenuView.getChildAt(4) as BottomNavigationItemView
            itemView.removeView(badgeView)
            badgeView = null
        }
    }

    //endregion

    // region Methods Privates

    private fun changeToFragment(fragment: Fragment) {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        // Assigned before the transaction because invalidateOptionsMenu makes onCreateOptionsMenu
        // read currentFragment.
        currentFragment = fragment

        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.main_activity_frame_layout, fragment)
        // commit is asynchronous; callers needing the fragment attached at once must run
        // executePendingTransactions, as showAccountWithAction does.
        ft.commit()

        invalidateOptionsMenu() // Refresh menu items for the new fragment
    }

    /**
     * Goes through the navigation bar rather than changeToFragment, so the highlighted item, title
     * and fragment stay in sync.
     */
    private fun changeToShopsFragment() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        (findViewById<View>(R.id.navigation) as BottomNavigationView).selectedItemId = R.id.navigation_2_shops
    }

    fun changeToCatalogueFragment() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        (findViewById<View>(R.id.navigation) as BottomNavigationView).selectedItemId = R.id.navigation_3_catalogue
    }

    private fun changeToAccountFragment() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        (findViewById<View>(R.id.navigation) as BottomNavigationView).selectedItemId = R.id.navigation_4_account
    }

    /**
     * Only reassigns the account fragment; nothing is shown until the account tab is selected or
     * showAccountFragmentAfterLoginOrDisconnect runs.
     */
    fun refreshCompteFragment() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        val m = application as Aldalio

        fragment4 = if (m.userIsConnected()) {
                        val compteClient = m.compteClientGet()
                        if (compteClient.isReduced) MonCompteReduitFragment() else MonCompteFragment()
                    }
                    else
                        LoginHomeFragment()
    }

    /**
     * Shows whatever fragment4 holds without changing the selected item or title, so
     * refreshCompteFragment must run first to reflect a login or logout.
     */
    fun showAccountFragmentAfterLoginOrDisconnect() {
        changeToFragment(fragment4)
    }

    private fun showMagMapActivity() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        startNewActivity(MagasinsMap::class.java)
    }

    private fun showActionBrandActivity() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        startNewActivity(BrandPresentationActivity::class.java)
    }

    private fun showSearchActivity() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        startNewActivity(SearchManagerActivity::class.java)
    }

    private fun showInfosActivity() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        startNewActivity(InformationsActivity::class.java)
    }

    private fun showScannerActivity() {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        this.startNewActivity(ScannerActivity::class.java)
    }

    private fun startNewActivity(className: Class<*>) {
        this.startActivity(Intent(this, className))
    }

    // region Methods URI

    fun handleUrlSchemeActions(action: String, value: String?) {
        val m = application as Aldalio

        // Unknown actions do nothing; actions that need a value skip silently when it is null.
        when (action) {
            "showURL" -> if (value != null) {
                if (AldalioHelper.isOnline(this))
                    AldalioHelper.showWebsite(value, this)
                else
                    AldalioHelper.showConnectionError(this)
            }
            "showProduct" -> if (value != null) {
                getProduit(value, false)
            }
            "bookProduct" -> if (value != null) {
                getProduit(value, true)
            }
            "getURL" -> if (AldalioHelper.isOnline(this)) {
                val newIntent = Intent(this, ActualitesWebViewActivity::class.java)

                val b = Bundle()
                b.putString("ActusTitreKey", "Aldalio")
                b.putString("ActusUrlKey", value)
                newIntent.putExtras(b)

                startActivity(newIntent)
            } else {
                AldalioHelper.showConnectionError(this)
            }
            "showStore" -> if (value != null) {
                // An unknown shop id falls back to the shop list tab instead of a detail screen.
                val m1 = AldalioHelper.getMagasinById(m.magasins, value)
                if (m1 != null) {
                    MagasinDetailActivity.startMagasinDetail(m1, this)
                } else {
                    changeToShopsFragment()
                }
            }
            "showUserAccount" -> changeToAccountFragment()
            "showUserCommands" -> showAccountWithAction("showUserCommands")
            "showLastPurchases" -> showAccountWithAction("showLastPurchases")
            "showUserBookings" -> showAccountWithAction("showUserBookings")
            "openApp" -> {
                // OK Ne doit rien faire car ça renvoi sur l'app
            }
        }
    }

    private fun getProduit(ref: String, booking: Boolean) {
        UrlHelper
                .with(this)
                .withProgressDialog("Produit", null)
                .getProductByRef(ref, application, object : UrlHelper.UrlHelperListener {

                    override fun onSuccess(json: String) {
                        try {
                            val jsonObject = JSONObject(json)

                            // The response must contain an error object that isJsonValid accepts;
                            // a missing key throws JSONException, which is only printed.
                            if (AldalioHelper.isJsonValid(jsonObject.getJSONObject("error"))) {
                                val editeursArray: JSONArray
                                val plateformesArray: JSONArray
                                val linksDLCArray: JSONArray
                                val produitsArray: JSONArray

                                editeursArray = jsonObject.getJSONArray("editeurs")
                                plateformesArray = jsonObject.getJSONArray("plateformes")
                                linksDLCArray = jsonObject.getJSONArray("linksDLC")
                                produitsArray = jsonObject.getJSONArray("produits")

                                // Only the first product is opened; an empty product array shows
                                // nothing.
                                if (produitsArray.length() > 0) {
                                    val produit = Produit(
                                            produitsArray.getJSONObject(0),
                                            editeursArray,
                                            plateformesArray,
                                            linksDLCArray)

                                    val intent = Intent(this@MainActivityKT, ProduitDetailActivity::class.java)
                                    val b = Bundle()
                                    b.putSerializable("produit", produit)
                                    if (booking)
                                        // The flag is put only when true, so a plain product view
                                        // carries no booking key at all.
                                        b.putBoolean("booking", booking)
                                    intent.putExtras(b)
                                    this@MainActivityKT.startActivity(intent)
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onFailure(e: Throwable) {}

                    override fun onFinish() {}
                })
    }

    private fun showAccountWithAction(aWhat: String) {
        changeToAccountFragment()
        // Forces the pending tab replacement to finish so the account fragment is attached before
        // it receives the action.
        supportFragmentManager.executePendingTransactions()
        // A login fragment in fragment4 matches neither type, so a disconnected user just sees the
        // login tab and the action is dropped.
        if (fragment4 is MonCompteFragment)
            (fragment4 as MonCompteFragment).startWithArguments(aWhat)
        else if (fragment4 is MonCompteReduitFragment)
            (fragment4 as MonCompteReduitFragment).startWithArguments(aWhat)
    }

    fun refreshCurrentFragment() {
        Thread.sleep(100)

        // Détache puis rattache le fragment courant pour le redessiner
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Detaching then attaching the same fragment in one transaction rebuilds its view, making
        // it re-read shop order or layout.
        fragmentTransaction.detach(currentFragment)
        fragmentTransaction.attach(currentFragment)
        fragmentTransaction.commit()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Runs only for configuration changes the activity handles itself; the visible tab is
        // rebuilt to pick up the new configuration.
        refreshCurrentFragment()
    }

    // endregion

}
