/*
 * Turns news items, catalogue products, basket lines and checkout steps into Firebase Analytics
 * bundles and logs them as standard e-commerce events. Public methods build a Bundle through the
 * private builders (getProductBundle, getProductInBasketBundle, the two getActualite overloads)
 * and hand it to sendEvent, which logs on a background thread. Product list events read their
 * item_list value from a string kept in shared preferences by rubriqueSet. setupOnLaunch clears
 * that string at start-up, so the value stays empty until rubriqueSet runs. All prices are sent in
 * EUR.
 */
package fr.aldalio.app.helper

import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Logger
import fr.aldalio.app.Aldalio
import fr.aldalio.app.model.accueil.Actualite
import fr.aldalio.app.model.accueil.ActualiteTag
import fr.aldalio.app.model.basket.ProductInBasket
import fr.aldalio.app.model.product.Produit

/**
 * Builds Firebase Analytics e-commerce events for news, products, promotions, basket and checkout.
 * Every event passes through sendEvent, which drops it when Aldalio.openLinkingActive is off.
 */
class OpenLinkingHelper {

    companion object {

        /**
         * Preferences key for the list name that product events send as item_list. rubriqueSet
         * writes it, rubriqueGet reads it and rubriqueClean removes it.
         */
        private const val rubriqueKey = "openLinkingRubriqueKey"
        /**
         * Cap on products per list event: sendPrintedProducts stops after 20, so indexes run from
         * 0 to 19.
         */
        private const val nbOfResultsSent = 20
        /**
         * Bundle key under which every list-shaped event carries its item bundles.
         */
        const val items = "items"

        /**
         * Meant to run once at launch. When the feature is off it returns before enabling
         * collection, so the collection setting is left as it was.
         */
        fun setupOnLaunch(context: Context) {
            // if the config makes the feature disabled, we can return now
            if (!Aldalio.openLinkingActive) return

            //SET DEBUG MODE
            if (AldalioHelper.isInDevelopmentMode()) {
                val firebaseDatabase = FirebaseDatabase.getInstance()
                firebaseDatabase.setLogLevel(Logger.Level.DEBUG)
            } else {
                val firebaseDatabase = FirebaseDatabase.getInstance()
                firebaseDatabase.setLogLevel(Logger.Level.NONE)
            }

            rubriqueClean(context)

            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true)
        }

        //Disable data collection
        fun disable(context: Context) {
            // Turns collection off in the SDK, independently of Aldalio.openLinkingActive, which
            // sendEvent checks separately.
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(false)
        }

        //ACTUALITES
        //apres affichage
        fun sendPrintedActualites(
            context: Context,
            actualiteArray: List<Actualite>,
            rubrique: String
        ) {
            val itemsBundle = ArrayList<Bundle>()
            // position counts every news item, skipped ones too, so the index is the item's place
            // in the full list. With three items where the middle one has isShowProductAction
            // false, the bundles carry index 0 and 2.
            var position = 0
            for (actualite in actualiteArray) {
                if (actualite.isShowProductAction) {
                    val bundle = getActualite(actualite, position)

                    bundle?.let {
                        itemsBundle.add(bundle)
                    }
                }
                position++
            }

            // The event is sent even when no item qualified, with an empty item list.
            val parameters = Bundle()
            parameters.putParcelableArrayList(items, itemsBundle)
            parameters.putString("item_list", rubrique)

            sendEvent(context, FirebaseAnalytics.Event.VIEW_ITEM_LIST, parameters)
        }

        //apres selection
        fun sendSelectedActualite(
            context: Context,
            actualite: Actualite,
            index: Int,
            rubrique: String
        ) {

            // Nothing is sent when the news action has no target.
            getActualite(actualite, index)?.let {
                it.putString("item_list", rubrique)
                sendEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, it)
            }
        }

        //PRODUITS
        //apres affichage
        fun sendPrintedProducts(context: Context, productArray: List<Produit>) {
            val itemsBundle = ArrayList<Bundle>()
            var position = 0
            for (product in productArray) {

                // getProductBundle always returns a bundle, so position rises for every product
                // and exactly the first 20 are sent.
                if (position >= nbOfResultsSent) {
                    break
                }

                getProductBundle(product, position++)?.let {
                    itemsBundle.add(it)
                }

            }

            val parameters = Bundle()
            parameters.putParcelableArrayList(items, itemsBundle)
            // Comes from the stored rubrique, or "" when none is stored.
            parameters.putString("item_list", rubriqueGet(context))

            sendEvent(context, FirebaseAnalytics.Event.VIEW_ITEM_LIST, parameters)
        }

        fun sendSelectedProduct(context: Context, product: Produit, index: Int) {
            getProductBundle(product, index)?.let {
                it.putString("item_list", rubriqueGet(context))
                sendEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, it)
            }
        }

        //apres selection
        fun sendShowProduct(context: Context, product: Produit) {

            // With no index or quantity, PRICE is the unit price.
            getProductBundle(product)?.let {
                sendEvent(context, FirebaseAnalytics.Event.VIEW_ITEM, it)
            }
        }

        //AJOUT PRODUIT PANIER
        fun addProductToBasket(
            context: Context,
            productInBasket: ProductInBasket,
            quantityAdded: Int
        ) {

            // PRICE becomes unit price times quantityAdded; see getProductInBasketBundle.
            getProductInBasketBundle(productInBasket, quantityAdded)?.let {
                sendEvent(context, FirebaseAnalytics.Event.ADD_TO_CART, it)
            }
        }

        fun removeProductFromBasket(
            context: Context,
            productInBasket: ProductInBasket,
            quantityRemoved: Int
        ) {
            getProductInBasketBundle(productInBasket, quantityRemoved)?.let {
                sendEvent(context, FirebaseAnalytics.Event.REMOVE_FROM_CART, it)
            }
        }

        //PROMOTIONS
        //apres affichage
        fun sendPromotionsPrinted(context: Context, actualitesArray: List<Actualite>) {
            val itemsBundle = ArrayList<Bundle>()

            for (actualite in actualitesArray) {

                // Only news items with a tag and the product action flag count. The bundle comes
                // from the tag's item and creative fields, not from the action target.
                actualite.tag?.let {
                    if (actualite.isShowProductAction) {

                        getActualite(it)?.let {
                            itemsBundle.add(it)
                        }
                    }
                }
            }

            val parameters = Bundle()
            parameters.putParcelableArrayList(items, itemsBundle)

            // Unlike the list events, nothing is sent when no promotion qualified.
            if (!itemsBundle.isEmpty()) {
                sendEvent(context, FirebaseAnalytics.Event.VIEW_ITEM, parameters)
            }
        }

        //apres selection
        fun sendPromotionSelected(context: Context, actualite: Actualite): Boolean {
            // Returns true only once a SELECT_CONTENT event has been queued, and false when the
            // tag is missing or the flag is off.
            actualite.tag?.let {
                if (actualite.isShowProductAction) {

                    getActualite(it)?.let {
                        sendEvent(context, FirebaseAnalytics.Event.SELECT_CONTENT, it)
                        return true
                    }
                }
            }
            return false
        }

        //ETAPES DE CHECKOUT
        fun sendCheckout(
            context: Context,
            basketManager: BasketManager,
            step: Int
        ) {

            // Every step carries the full basket lines with their own quantities. A step outside 1
            // to 4 builds this bundle but sends nothing.
            val parameters = Bundle()
            parameters.putParcelableArrayList(items, getItemsForBasket(basketManager))

            if (step == 1) {
                parameters.putInt(FirebaseAnalytics.Param.CHECKOUT_STEP, step)
                sendEvent(context, FirebaseAnalytics.Event.BEGIN_CHECKOUT, parameters)
            }

            if (step == 2) {
                parameters.putInt(FirebaseAnalytics.Param.CHECKOUT_STEP, step)
                // Step 2 adds the chosen delivery mode as the checkout option.
                parameters.putString(
                    FirebaseAnalytics.Param.CHECKOUT_OPTION,
                    basketManager.basketDeliveryGet().currentLivraisonStringGet()
                )
                sendEvent(context, FirebaseAnalytics.Event.CHECKOUT_PROGRESS, parameters)
            }

            if (step == 3) {
                parameters.putInt(FirebaseAnalytics.Param.CHECKOUT_STEP, step)
                sendEvent(context, FirebaseAnalytics.Event.CHECKOUT_PROGRESS, parameters)
            }

            // Step 4 reports the purchase without CHECKOUT_STEP. VALUE excludes shipping: a total
            // of 59.90 with 4.90 delivery gives 55.00, and the 4.90 goes in SHIPPING.
            if (step == 4) {
                parameters.putString(
                    FirebaseAnalytics.Param.TRANSACTION_ID,
                    basketManager.orderIDGet().toString()
                )
                val value =
                    NumberFormatter.roundTo2Decimals(basketManager.basketTotalAmountToPay() - basketManager.deliveryGetTotalAmount())
                parameters.putDouble(FirebaseAnalytics.Param.VALUE, value)
                parameters.putDouble(
                    FirebaseAnalytics.Param.SHIPPING,
                    basketManager.deliveryGetTotalAmount()
                )
                parameters.putString(
                    FirebaseAnalytics.Param.CURRENCY,
                    currency
                )
                sendEvent(context, FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, parameters)
            }
        }

        //PRIVATE PART
        private fun sendEvent(context: Context, eventName: String, bundle: Bundle) {
            // Runs on AsyncTask's shared serial executor. The flag is read when the task runs, not
            // when it is queued, so events queued just before the flag turns off are dropped.
            AsyncTask.execute {
                if (Aldalio.openLinkingActive) {
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    firebaseAnalytics.logEvent(eventName, bundle)
                }
            }
        }

        /**
         * Declared nullable but always returns a bundle. The index is added only when given.
         */
        private fun getProductBundle(
            product: Produit,
            index: Int? = null,
            quantity: Int? = null
        ): Bundle? {

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, product.ref)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.titre)
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, product.format)
            bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, product.plateforme)
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)

            index?.let {
                bundle.putInt("index", it)
            }

            // With a quantity, PRICE is the line total: 19.99 times 3 gives 59.97. Without one, it
            // is the unit price.
            quantity?.let {
                val itemPrice = getPrice(product)
                // no idea if we get the price multiplied by quantity at the end
                bundle.putDouble(FirebaseAnalytics.Param.PRICE, itemPrice * quantity)
                bundle.putInt(FirebaseAnalytics.Param.QUANTITY, it)
            } ?: run {
                bundle.putDouble(FirebaseAnalytics.Param.PRICE, getPrice(product))
            }

            return bundle
        }

        /**
         * The default quantity of 1 makes PRICE the unit price.
         */
        private fun getProductInBasketBundle(
            product: ProductInBasket,
            quantity: Int = 1
        ): Bundle? {

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, product.ref)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.titleGet())
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, product.format)
            bundle.putString(FirebaseAnalytics.Param.ITEM_BRAND, product.platformGet())
            // no idea if we get the price multiplied by quantity at the end
            bundle.putDouble(
                FirebaseAnalytics.Param.PRICE,
                product.priceDisplayForUnitGet() * quantity
            )
            bundle.putInt(FirebaseAnalytics.Param.QUANTITY, quantity)
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency)

            return bundle
        }

        /**
         * Returns null when the action has no target. Only the target reference and the index are
         * sent.
         */
        private fun getActualite(actualite: Actualite, index: Int): Bundle? {

            actualite.action.targetGet()?.let { productRef ->
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, productRef)
                bundle.putInt("index", index)

                return bundle
            }

            return null
        }

        /**
         * Never returns null, and the tag fields are put in as they are.
         */
        private fun getActualite(actualiteTag: ActualiteTag): Bundle? {

            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, actualiteTag.itemID)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, actualiteTag.itemName)
            bundle.putString(FirebaseAnalytics.Param.CREATIVE_NAME, actualiteTag.creativeName)
            bundle.putString(FirebaseAnalytics.Param.CREATIVE_SLOT, actualiteTag.creativeSlot)

            return bundle
        }

        /**
         * Each line uses its own quantite as the quantity.
         */
        private fun getItemsForBasket(basketManager: BasketManager): ArrayList<Bundle> {
            val itemsBundle = ArrayList<Bundle>()

            for (product in basketManager.productsGet()) {
                getProductInBasketBundle(product, product.quantite)?.let {
                    itemsBundle.add(it)
                }
            }

            return itemsBundle
        }

        /**
         * A positive special price wins. With prixSpecial 0 and prixVente 19.99 the price is
         * 19.99; with prixSpecial 14.99 it is 14.99.
         */
        private fun getPrice(product: Produit): Double {
            return if (product.prixSpecial > 0)
                product.prixSpecial
            else
                product.prixVente
        }

        private val currency: String
            get() = "EUR"

        /**
         * Call this before showing a product list so its events carry this name. It persists until
         * the next setupOnLaunch.
         */
        fun rubriqueSet(context: Context, lastQuery: String) {
            AKSharedPreferences.setStringValue(context, rubriqueKey, lastQuery)
        }

        private fun rubriqueGet(context: Context): String {
            return AKSharedPreferences.getStringValue(context, rubriqueKey) ?: ""
        }

        private fun rubriqueClean(context: Context) {
            AKSharedPreferences.removeKey(context, rubriqueKey)
        }

    }
}
