/*
 * Keeps a shopping basket in memory and in step with the server and, for a logged-out user, with a
 * JSON file on the device. On creation or resynchronization a logged-out basket is loaded from the
 * file and sent with ajoutPanier, while a logged-in one is normally fetched with synchPanier.
 * Server replies go through parseBasket, which wipes all basket state and then refills products,
 * delivery options, gift wrap, advantages, order ID and megacarte data. Local edits change the
 * product list and the chosen bon d'achat, carte cadeau and addresses. Totals are derived from
 * that state, and getBasketParamsForServer turns it into the body of cart and order requests.
 */
package fr.aldalio.app.helper;

import android.content.Context;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.json.JSONBasket;
import fr.aldalio.app.model.account.Address;
import fr.aldalio.app.model.account.BonAchat;
import fr.aldalio.app.model.account.CarteCadeau;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.basket.BasketDelivery;
import fr.aldalio.app.model.basket.BasketLoaderForGettingOrderID;
import fr.aldalio.app.model.basket.BasketLoaderNicolas;
import fr.aldalio.app.model.basket.BasketPaylineObject;
import fr.aldalio.app.model.basket.EmballageCadeau;
import fr.aldalio.app.model.basket.Garantie;
import fr.aldalio.app.model.basket.LivraisonType;
import fr.aldalio.app.model.basket.LoaderWithSuccessAndFailureWithMessage;
import fr.aldalio.app.model.basket.MessageAdvantage;
import fr.aldalio.app.model.basket.MessageHeader;
import fr.aldalio.app.model.basket.Pastille;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;
import fr.aldalio.app.model.basket.ProductInBasket;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BasketManager implements Serializable {

    /**
     * Transient, so it is left out of serialization and is null in a deserialized instance. The
     * file helpers and the connection error message in orderConfirmedAndGetOrderID both read it.
     */
    private transient Context context;
    /**
     * Assigned only in synchronizeWithDeviceOrServer when a non-null account is given. When it is
     * non-null, saveBasketOnFile writes nothing and successful server replies delete the saved
     * file.
     */
    private CompteClient compteClient = null;

    /**
     * Filled by parseJSONForHeaderMessages, which appends, so it relies on parseBasket having
     * reset it first.
     */
    private List<MessageHeader> headerMessages;
    /**
     * Holds delivery choices and the gift wrap. reinitBasket resets this same object through
     * resetObject rather than replacing it, so references from basketDeliveryGet stay valid.
     */
    private BasketDelivery basketDelivery = new BasketDelivery();
    /**
     * Sent under adresseFacturation; null is sent as JSON null.
     */
    private Address invoiceAddress= null;

    /**
     * Saved URL-encoded in the device file and restored from it, but set to null by every
     * reinitBasket.
     */
    private String codeAvantageString;
    /**
     * Subtracted from what is owed in both basketTotalAmountToPay and getCarteCadeauAmountToUse.
     */
    private double codeAvantageAmount = 0.0;
    private List<MessageAdvantage> avantagesList;

    /**
     * parseJSONForCoordonnees sets creationMegacarte to true, and every reinitBasket puts it back
     * to false. megacarteInformation holds the birth date from the server and decides the
     * creationMegacarte value sent in buildJSONForCoordonnees.
     */
    private Boolean creationMegacarte = false;
    private String megacarteInformation = "";
    private String megacarteNumber = "";
    /**
     * QRcodeValue and its display flag come from the avantages block of a server reply.
     */
    private String QRcodeValue = "";
    private Boolean QRcodeShouldBeDisplayed = false;

    /**
     * Only one bon d'achat and one carte cadeau are held. reinitBasket drops both, so every
     * parseBasket clears them.
     */
    private BonAchat bonSelectedAndValid = null;
    private CarteCadeau carteCadeauSelectedAndValid = null;

    /**
     * Starts at 0 for a new basket, but reinitBasket sets it to -1. It is sent as cmdid in every
     * request and replaced by parseJSONForOrderID.
     */
    private int orderID = 0;
    /**
     * Set only when the server's cmdid comes back as the error value; otherwise it keeps whatever
     * it held before.
     */
    private String cmdMessage = "";
    /**
     * Sent with the order ID in sendConfirmationRequest.
     */
    private BasketPaylineObject paylineObject = new BasketPaylineObject();

    /**
     * Filled from horaires in a reply and sent back under the same key in every request.
     */
    private String horairesMag = "";
    private String email = "";

    private List<ProductInBasket> products; // on key ref (ref is unique)

    // Initialization of new basket
    public BasketManager(Context context, CompteClient compteClient){
        Log.v("BasketManager","init");

        // The lists and context must be set before synchronizeWithDeviceOrServer runs. Reading the
        // device file adds to products and uses context.
        this.products = new ArrayList<ProductInBasket>();
        this.headerMessages = new ArrayList<MessageHeader>();
        this.avantagesList = new ArrayList<MessageAdvantage>();
        this.context = context;

        // With a null account this reads the saved file and pushes it. Because of the false flag,
        // a non-null account triggers a server sync.
        synchronizeWithDeviceOrServer(compteClient, false);
    }

   // ************************************* Main initialization / synchronization *************************************

    public void reinitBasketAndSynchronize(CompteClient compteClient, boolean nextLoginForBasketWithNoSyncButAddedOrDeleted){
        // With the flag true the current basket is kept, and for a connected account only the
        // account is stored, so items added or removed before login survive. With the flag false
        // everything is wiped first and then reloaded from the file or the server.
        boolean eraseBasketFocus = true;

        // Case user just be connected and had a cart added or deleted, we don't erase basket
        if (nextLoginForBasketWithNoSyncButAddedOrDeleted) eraseBasketFocus = false;

        if (eraseBasketFocus) reinitBasket();
        synchronizeWithDeviceOrServer(compteClient, nextLoginForBasketWithNoSyncButAddedOrDeleted);
    }

    /**
     * Resets every piece of basket state except context and compteClient. parseBasket calls it
     * before reading each reply, so fields the reply does not carry return to these defaults.
     */
    public void reinitBasket(){
        products = new ArrayList<ProductInBasket>();
        headerMessages = new ArrayList<MessageHeader>();

        basketDelivery.resetObject();
        invoiceAddress = null;
        codeAvantageString = null;
        codeAvantageAmount = 0.0;

        avantagesList = new ArrayList<MessageAdvantage>();

        creationMegacarte = false;
        megacarteInformation = "";
        megacarteNumber = "";
        QRcodeValue = "";
        QRcodeShouldBeDisplayed = false;
        bonSelectedAndValid = null;

        carteCadeauSelectedAndValid = null;
        // This -1 differs from the 0 given at declaration. orderConfirmedAndGetOrderID treats -1
        // as a reply without a usable order ID.
        orderID = -1;
        cmdMessage = "";
        paylineObject = new BasketPaylineObject();
        horairesMag = "";
        email = "";
    }

    /**
     * A null account means no one is logged in: the saved file is loaded into products and sent
     * with ajoutPanier. The reply replaces the basket and is written back to the file. A non-null
     * account is stored and, unless the flag is set, the server basket is fetched with
     * synchPanier.
     */
    private void synchronizeWithDeviceOrServer(CompteClient compteClient, boolean nextLoginForBasketWithNoSyncButAddedOrDeleted){

        if (compteClient == null) { // no connected user
            // 1. synchro on phone
            retrieveElementsFromFile();

            // An absent or empty file leaves nothing to push, so no request is made.
            if (productsGet().size() == 0) return;

            // 2. add cart on server for the disconnected user
            ajoutPanier(new BasketLoaderNicolas() {
                // GoForward Implements for disconnected user
                public void success() {
                    Log.d("BasketManager", "Ajout panier success for getting elements for disconnected user");
                }

                public void failure() {
                    Log.d("BasketManager", "Ajout panier failed");
                }

            });
        }
        else { // connected user
            this.compteClient = compteClient;

            if (nextLoginForBasketWithNoSyncButAddedOrDeleted == false){
                // 1. call sync server
                Log.d("BasketManager", "compte non null - synchro");
                synchPanier(new BasketLoaderNicolas() {
                    // GoForward Implements for connected user
                    public void success() {
                        Log.d("BasketManager", "Sync panier success for connected user");
                    }

                    public void failure() {
                        Log.d("BasketManager", "Sync panier failed for connected user");
                    }

                });
            }
            else {
                // With the flag true no request is made here, and the kept basket stays as it is
                // until another method sends it.
                Log.d("BasketManager", "nextLoginForBasketWithNoSyncButAddedOrDeleted is true, ajoutPanier on server");
            }
        }

    }

   // ************************************* Basket Functions *************************************

    public double totalTTC(){
        // Gross total: product lines with selected guarantees plus the delivery fee, before any
        // advantage, bon or carte cadeau. buildJSONForPaiement sends it as totalTTC.
        return NumberFormatterHelper.doubleToFormattedDoubleForPricing(getTotalAmountOfProducts() + deliveryGetTotalAmount());
    }

    public double deliveryGetTotalAmount(){
        return basketDelivery.getFraisDeLivraison();
    }

    public double basketTotalAmountToPay(){
        // Example: products 50, delivery 5, advantage 0, a bon of 10 and a carte cadeau worth 100.
        // The card share from getCarteCadeauAmountToUse is 45, so 50+5-0-10-45 = 0. The card share
        // never exceeds what is still owed, so a negative result comes only from the advantage and
        // bon exceeding the total.
        double amountToTreat = getTotalAmountOfProducts() + deliveryGetTotalAmount() - codeAvantageGetTotalAmount() - bonsGetTotalAmount() - getCarteCadeauAmountToUse();
        if (amountToTreat < 0.00) return 0.00; // case if too much carte cadeau or bon d'achat

        // returns value to pay
        return NumberFormatterHelper.doubleToFormattedDoubleForPricing(amountToTreat);
    }

    public List<MessageHeader> headerMessagesGet() {return this.headerMessages;}

    /**
     * Returns the live list, so callers that change it change the basket.
     */
    public List<ProductInBasket> productsGet() { return products; }

    /**
     * Counts units, not lines: lines with quantities 2 and 3 give 5, and a line with zero or a
     * negative quantity adds nothing. badgeUpdate shows this count.
     */
    public int getNbProductsInBasket(){
        int totalProducts = 0;
        for (ProductInBasket e : products){
            if (e.getQuantite() > 0) totalProducts += e.getQuantite();
        }
        return totalProducts;
    }

    /**
     * Each line adds unit price times quantity. It also adds each guarantee's amount times
     * quantity when that guarantee is non-null, accessible and selected. Example: price 20,
     * quantity 2 and one such guarantee of 3 give 40 + 6 = 46.
     */
    public double getTotalAmountOfProducts(){
        double totalAmount = 0.00;
        for (ProductInBasket e : products){
            totalAmount += e.priceDisplayForUnitGet() * e.getQuantite();
            if (e.getGarantieJeuIndestructible() != null){
                Garantie garantie = e.getGarantieJeuIndestructible();
                if (garantie.getAccessible() && garantie.isSelectedByUserGet()) totalAmount += garantie.getAmount() * e.getQuantite();
            }
            if (e.getGarantieExtensionDeGarantie() != null){
                Garantie garantie = e.getGarantieExtensionDeGarantie();
                if (garantie.getAccessible() && garantie.isSelectedByUserGet()) totalAmount += garantie.getAmount() * e.getQuantite();
            }
        }

        // The sum goes through the pricing formatter once at the end, not line by line.
        totalAmount = NumberFormatterHelper.doubleToFormattedDoubleForPricing(totalAmount);

        return totalAmount;
    }

    /**
     * Matches lines by ref. When the line already holds its maximum quantity, the list is returned
     * unchanged and no tracking event is sent; otherwise the quantity rises by one. Example: max 3
     * and quantity 2 becomes 3, and the next call stops at the first check. An unknown ref appends
     * productToAdd with the quantity it already carries.
     */
    public List<ProductInBasket> addElementToBasket(ProductInBasket productToAdd){
        for (int i = 0; i < products.size(); i++){
            ProductInBasket p = products.get(i);
            if (p.getRef().equals(productToAdd.getRef())){
                if (p.getMaxQuantity() <= p.getQuantite()) return products;
                else {
                    if ((p.getMaxQuantity() - 1) >= p.getQuantite()){
                        products.get(i).setQuantite(p.getQuantite() + 1);

                        // Add 1 product to cart for Adjust and OpenLinking
                        AdjustHelper.sendEvent("8qbz3x");
                        OpenLinkingHelper.Companion.addProductToBasket(Aldalio.getContext(), productToAdd, 1);

                        return products;
                    }
                }
            }
        }

        // Add 1 product to cart for Adjust and OpenLinking
        AdjustHelper.sendEvent("8qbz3x");
        OpenLinkingHelper.Companion.addProductToBasket(Aldalio.getContext(), productToAdd, 1);

        // The caller's object itself becomes the basket line, so later changes to this line are
        // visible through the caller's reference.
        products.add(productToAdd);
        return products;
    }

    /**
     * indexOf uses ProductInBasket.equals; the public overload passes the element it found in the
     * list. Tracking reports the difference from the current quantity. Going from 2 to 5 sends an
     * add of 3 plus the Adjust event, and going from 2 to 0 sends a removal of 2 and deletes the
     * line.
     */
    private boolean changeQuantity(ProductInBasket productToChangeTheQuantityFor, int quantityToChange) {
        int index = products.indexOf(productToChangeTheQuantityFor);
        if (index < 0) return false;

        // Open Linking events
        int quantityDifference = quantityToChange - productToChangeTheQuantityFor.getQuantite(); // quantity to add to cart

        // A difference of zero takes the else branch and reports a removal of zero units.
        if (quantityDifference > 0) {
            OpenLinkingHelper.Companion.addProductToBasket(Aldalio.getContext(), productToChangeTheQuantityFor, quantityDifference);
            AdjustHelper.sendEvent("8qbz3x");
        }
        else {
            OpenLinkingHelper.Companion.removeProductFromBasket(Aldalio.getContext(), productToChangeTheQuantityFor, -quantityDifference);
        }

        // Zero or below removes the line instead of storing a non-positive quantity. Unlike
        // addElementToBasket, this does not check the new quantity against getMaxQuantity.
        if (quantityToChange <= 0) products.remove(index);
        else products.get(index).setQuantite(quantityToChange);

        return true;
    }

    /**
     * Returns false when no line has the ref. Only the first line with a matching ref is changed.
     */
    public boolean changeQuantity(String refProduct, int quantity) {
        ProductInBasket productToChangeTheQuantityFor = null;

        for (ProductInBasket product : products) {
            if (product.getRef().equals(refProduct)){
                productToChangeTheQuantityFor = product;
                break;
            }
        }

        if (productToChangeTheQuantityFor == null) {
            return false;
        }

        return changeQuantity(productToChangeTheQuantityFor, quantity);
    }

    /**
     * An index at or past the end leaves the list unchanged. Otherwise the line's whole quantity
     * is reported as removed to OpenLinking before the line is deleted.
     */
    public List<ProductInBasket> removeProductInBasket(int index){
        if (index < products.size()){
            ProductInBasket product = products.get(index);
            OpenLinkingHelper.Companion.removeProductFromBasket(Aldalio.getContext(), product, product.getQuantite());  // Remove the product from cart for Open Linking
            products.remove(index);
        }

        return products;
    }

    /**
     * Debug output, called at the end of parseBasket.
     */
    private void printListOfProducts(){
        for(ProductInBasket p  : this.productsGet()){
            Log.d(TraceHelper.getClass(getClass().getName()), "BasketManager : " + p.toString());
        }
    }

    /**
     * Returns the held object, so changes made through it feed directly into totals and request
     * JSON.
     */
    public BasketDelivery basketDeliveryGet() {return this.basketDelivery;}

    public Address invoiceAddressGet(){
        return this.invoiceAddress;
    }

    public void invoiceAddressSet(Address invoiceAddress){
        this.invoiceAddress = invoiceAddress;
    }

    public String getAdvantageCode() {return this.codeAvantageString;}
    public void setAdvantageCode(String codeAvantageString){this.codeAvantageString = codeAvantageString;}

    public double codeAvantageGetTotalAmount() {return this.codeAvantageAmount;}

    public void setAdvantageSum(double amountAdvantage) {
        this.codeAvantageAmount = amountAdvantage;
    }

    public List<MessageAdvantage> getAdvantages(){return this.avantagesList;}

    public Boolean getCreationMegacarte(){ return this.creationMegacarte; }
    /**
     * These private setters are used only by the parse methods, so these values change only when a
     * server reply is read.
     */
    private void setCreationMegacarte(Boolean creationMegacarte) { this.creationMegacarte = creationMegacarte; }
    public void megacarteNumberSet(String megacarteNumber) { this.megacarteNumber = megacarteNumber; }
    public void megacarteInformationSet(String megacarteInformation) { this.megacarteInformation = megacarteInformation; }
    public String megacarteInformationGet() { return megacarteInformation; }
    public Boolean qrCodeShouldBeDisplayed(){ return this.QRcodeShouldBeDisplayed;}
    private void qrcodeShouldBeDisplayedSet(Boolean QRcodeShouldBeDisplayed){ this.QRcodeShouldBeDisplayed = QRcodeShouldBeDisplayed;}
    public String getQRcodeValue() { return QRcodeValue; }
    private void setQRcodeValue(String QRcodeValue) { this.QRcodeValue = QRcodeValue; }

    public double getAdvantageSumWithAdvantageCode(String codeAvantage){

        Random rand = new Random();
        double advantageSum = (double) rand.nextInt(25) + (-30);

        setAdvantageSum(advantageSum);
        return advantageSum;
    }

    public BonAchat bonAchatGet(){ return this.bonSelectedAndValid; }
    public void bonAchatSet(BonAchat bonAchat){
        this.bonSelectedAndValid = bonAchat;
    }

    /**
     * Deducts the full face value of the bon, even when it exceeds the total.
     * basketTotalAmountToPay then floors the result at zero.
     */
    public double bonsGetTotalAmount() {
        if (this.bonSelectedAndValid != null){
            return this.bonSelectedAndValid.getValeur();
        }
        else {
            return 0.00;
        }
    }

    public CarteCadeau getCarteCadeau(){ return this.carteCadeauSelectedAndValid; }
    public void setCarteCadeau(CarteCadeau carteCadeau){

        this.carteCadeauSelectedAndValid = carteCadeau;
    }

    /**
     * Works only from what is still owed after the advantage and the bon. It takes the smaller of
     * that amount and the card balance, floored at zero. Example: 30 owed with 50 on the card uses
     * 30, 80 owed uses 50, and -5 owed uses 0.
     */
    public double getCarteCadeauAmountToUse(){

        if (this.carteCadeauSelectedAndValid == null) return 0.00;

        double amountToUse = 0.00;
        double toPay = getTotalAmountOfProducts() + deliveryGetTotalAmount() - codeAvantageGetTotalAmount() - bonsGetTotalAmount();
        double amountInCarteCadeau = this.carteCadeauSelectedAndValid.getValeur();

        if (toPay > amountInCarteCadeau) amountToUse = amountInCarteCadeau;
        else amountToUse = toPay;
        if (amountToUse < 0.00) amountToUse = 0.00;

        return amountToUse;
    }

    public int orderIDGet() { return orderID; }
    private void orderIDSet(int orderID) { this.orderID = orderID; }
    public String cmdMessageGet(){ return cmdMessage; }
    public void cmdMessageSet(String cmdMessage){ this.cmdMessage = cmdMessage; }

    public BasketPaylineObject paylineObjectGet(){return this.paylineObject;}
    public void paylineObjectSet(BasketPaylineObject payline){ this.paylineObject = payline;}

    private String horairesMagGet(){return this.horairesMag;}
    private void horairesMagSet(String horaires){this.horairesMag = horaires;}

    public String emailGet(){ return this.email; }
    public void emailSet(String email){ this.email = email; }

   // ************************************* JSON building and parsing Functions - public functions *************************************

    /** builds JSON for saving basket on the phone if no user is connected*/
    public String toJSONForSave(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        String myResult = "";
        String codeAdvantage = this.codeAvantageString;

        // Side effect: a null code is stored back as an empty string, which is then encoded and
        // saved.
        if (codeAdvantage == null) this.codeAvantageString = "";
        // URL-encoding keeps quotes and other special characters in the code from breaking the
        // hand-built JSON string. UTF-8 is a charset every Java platform must support.
        try {
            codeAdvantage = URLEncoder.encode(this.codeAvantageString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // The keys codeadvantage and productsInBasket must match what retrieveElementsFromFile
        // reads back.
        myResult = "{\"codeadvantage\":\"" + codeAdvantage +"\" ,\"productsInBasket\":[";

        int i = 0;
        for (i=0; i < products.size(); i++){
            myResult += products.get(i).toJSONForSave();
            // A comma goes only between items, so an empty list gives an empty array and the last
            // item has no trailing comma.
            if (i != (products.size()-1)) myResult += ",";
        }
        myResult += "]}";

        return myResult;
    }

    /** generates the final JSON file to send to the server, depending on the situation (paiement ou order Confirmation */
    private JSONObject generateBaseJsonForServer(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Shared request body for ajoutPanier and orderConfirmedAndGetOrderID. The context block
        // holds fixed values plus the product array. The other keys carry delivery, order ID, gift
        // wrap, payment, coordinates and shop hours, and avantages and header go as null. A
        // JSONException stops filling and returns the object as built so far.
        JSONObject myJSON = new JSONObject();

        try {
            // 1. Adding basics to "main" JSON
            // 1.1. completing context
            JSONObject context = new JSONObject();
            context.put(JSONBasket.proposition_ope, JSONObject.NULL);
            context.put(JSONBasket.tableau_code_promo, new JSONArray());
            context.put(JSONBasket.code_magasin, "");
            context.put(JSONBasket.nombre_operation, JSONObject.NULL);
            context.put(JSONBasket.megacarte_classe, "");
            context.put(JSONBasket.megacarte, 0);
            context.put(JSONBasket.panier, buildJSONForProducts());
            context.put(JSONBasket.tableau_code_promo_trouve, JSONObject.NULL);
            myJSON.put(JSONBasket.context, context);

            // 1.2. other items
            myJSON.put(JSONBasket.livraison, buildJSONForLivraison());
            // 0 on a new basket, -1 after any reinit, or else the last cmdid parsed.
            myJSON.put(JSONBasket.cmdid, orderIDGet());
            myJSON.put(JSONBasket.emballageCadeau, buildJSONForEmballageCadeau());
            myJSON.put(JSONBasket.avantages, JSONObject.NULL);

            // Payment amounts are computed when the body is built, so the bon, carte cadeau and
            // delivery choices must be set before the request is made.
            myJSON.put(JSONBasket.paiement, buildJSONForPaiement());
            myJSON.put(JSONBasket.coordonnees, buildJSONForCoordonnees());

            myJSON.put(JSONBasket.header, JSONObject.NULL);

            myJSON.put(JSONBasket.horaires, horairesMagGet());



        } catch (JSONException e) {
            e.printStackTrace();
        }

        return myJSON;
    }

    /** builds the JSON to send to the server and ask for all informations about the cart*/
    public String getBasketParamsForServer(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Each call rebuilds the JSON from current state, so two calls around a basket change give
        // different bodies.
        JSONObject myJson = generateBaseJsonForServer();

        return myJson.toString();
    }

    // ************************************* UI Manage functions *************************************

    private void badgeUpdate(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // The cast requires Aldalio.getContext() to return the Aldalio application. The badge text
        // is the unit count from getNbProductsInBasket.
        Aldalio microApp = (Aldalio)Aldalio.getContext();
        microApp.basketManagerSetBadge(Integer.toString(getNbProductsInBasket()));
    }

    // ************************************* Network functions *************************************

    /** synchro cart > get cart from server AND removes cart from the phone*/
    public void synchPanierWithNoFurtherAction(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Failure is ignored. On success the badge is refreshed once more, after the badgeUpdate
        // synchPanier already does.
        synchPanier(new BasketLoaderNicolas() {
            public void success() {
                badgeUpdate();
            }
            public void failure() {
            }
        });
    }

    /** synchro cart > get cart from server AND removes cart from the phone*/
    public void synchPanier(final BasketLoaderNicolas loader){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The sync sends an empty parameter string, so the reply alone defines the basket.
        UrlHelper.with().syncPanier("", new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject myObject = new JSONObject(result);
                    // getJSONObject throws when the reply has no error object. That lands in the
                    // outer catch, which reports failure without updating the badge.
                    JSONObject error = myObject.getJSONObject("error");

                    // A true result from isJsonValid(error) is treated as the success case.
                    if (AldalioHelper.isJsonValid(error)) {
                        try {
                            // PARSE DE LA BASKET
                            parseBasket(result);
                            loader.success();
                            saveBasketOnFileClean();

                        } catch (Exception e) {
                            e.printStackTrace();
                            loader.failure();
                        }
                    } else {
                        // ERREUR JSON
                        reinitBasket();
                        loader.failure();
                    }
                    // Runs on both branches, so the badge shows 0 after an error reply.
                    badgeUpdate();

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    loader.failure();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                loader.failure();
            }

            @Override
            public void onFinish() {

            }

        });
    }

    /** ajout panier > send cart to server */
    public void ajoutPanier(final BasketLoaderNicolas loader) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // REQUETE AJOUT PANIER
        UrlHelper.with().ajoutPanier(getBasketParamsForServer(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject myObject = new JSONObject(result);
                    JSONObject error = myObject.getJSONObject("error");

                        if (AldalioHelper.isJsonValid(error)) {
                            // PARSE DE LA BASKET
                            parseBasket(result);
                            loader.success();

                            // successfully received server's answer so we can remove the basket from the phone
                            if (compteClient != null) saveBasketOnFileClean();
                        }
                        else {
                            // ERREUR JSON
                            reinitBasket();
                            loader.failure();
                        }

                        // saveBasketOnFile returns at once when compteClient is set, so this
                        // writes only for a logged-out user. It stores the server-parsed basket,
                        // or an empty one after reinitBasket on the error branch.
                        saveBasketOnFile();
                        badgeUpdate();



                } catch (JSONException e1) {
                    // On this path the loader is told of the failure.
                    e1.printStackTrace();
                    loader.failure();
                }

            }

            @Override
            public void onFailure(Throwable error) {
                loader.failure();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    public void orderConfirmedAndGetOrderID(final BasketLoaderForGettingOrderID loader){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The same full request body as ajoutPanier goes to the order confirmation call.
        UrlHelper.with().orderConfirmedAndGetOrderID(getBasketParamsForServer(), new UrlHelper.UrlHelperListener() {
            @Override
            public void onSuccess(String result) {

                try {
                    JSONObject myObject = new JSONObject(result);
                    Log.d(TraceHelper.getClass(getClass().getName()),myObject.toString());
                    JSONObject error = myObject.getJSONObject("error");

                        if (AldalioHelper.isJsonValid(error)) {

                            // OrderID parse
                            parseJSONForOrderID(myObject);

                            // An orderID of -1 is reported as a success that carries cmdMessage.
                            // If cmdid is absent, parseJSONForOrderID catches the exception and
                            // orderID keeps its earlier value.
                            if (orderID == -1) loader.successWithErrorInOrderID(cmdMessage);
                            else loader.success();

                            // successfully received server's answer so we can remove the basket from the phone
                            if (compteClient != null) saveBasketOnFileClean();

                        } else {
                            // The failure text comes from error.message, or is empty when that is
                            // absent.
                            String errorMsg = JSONHelper.getString(error, "message", "");
                            loader.failure(errorMsg);
                        }

                        // As in ajoutPanier, this writes the file only for a logged-out user.
                        saveBasketOnFile();
                        badgeUpdate();


                } catch (JSONException e) {
                    e.printStackTrace();
                    loader.failure("");
                }

            }

            @Override
            public void onFailure(Throwable error) {
                // A network failure is reported with a localized string read through context, so
                // context must be non-null here.
                String msg = context.getString(R.string.error_dialog_connection_text);
                loader.failure(msg);
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /** carteCadeauValidate validates a carte cadeau, reads its solde and validity date and sets it in the basket*/
    public void carteCadeauValidate(final CarteCadeau carteCadeau, final LoaderWithSuccessAndFailureWithMessage loader){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The card passed in is stored only after a valid reply. On any failure the basket's
        // current carte cadeau is unchanged.
        UrlHelper.with().getCarteCadeauForBasket(carteCadeau, new UrlHelper.UrlHelperListener() {

            @Override
            public void onSuccess(String result) {
                    try {

                        JSONObject myObject = new JSONObject(result);
                        Log.d(TraceHelper.getClass(getClass().getName()),myObject.toString());
                        JSONObject error = myObject.getJSONObject("error");

                            if (AldalioHelper.isJsonValid(error)) {
                                // recuperation du solde de la carte cadeau
                                 myObject.getDouble("solde");
                                // The getDouble call above discards its result but throws when
                                // solde is missing or not numeric. Such a reply ends in the catch
                                // below, which reports a failure to the loader.
                                double solde = Double.parseDouble(JSONHelper.getString(myObject, "solde", ""));
                                // The server's solde replaces the card's balance before the card
                                // is stored in the basket.
                                carteCadeau.setValeur(solde);

                                // recuperation de la date de validite de la carte cadeau
                                String strDate = JSONHelper.getString(myObject, "date_validite", "");

                                // The pattern expects a two-digit day and month and a four-digit
                                // year separated by slashes. An empty or unparseable date is only
                                // logged: the card keeps its previous validity date and is still
                                // accepted.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                                try {
                                    Date date = sdf.parse(strDate);
                                    carteCadeau.setDateValidite(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                setCarteCadeau(carteCadeau);
                                loader.success();
                            }
                            else{
                                // JSON error
                                error = myObject.getJSONObject("error");
                                String errorMsg = JSONHelper.getString(error, "message", "");
                                loader.failure(errorMsg);
                            }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        loader.failure("");
                    }

                }

                @Override
                public void onFailure(Throwable error) {
                    loader.failure("");
                }

                @Override
                public void onFinish() {

                }
        });
    }

    public void sendConfirmationRequest(final LoaderWithSuccessAndFailureWithMessage loader){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // The current orderID, normally set by orderConfirmedAndGetOrderID, is sent as a string
        // along with paylineObject. The reply is checked only for its error object and does not
        // change the basket.
        String orderId = String.valueOf(orderIDGet());
        UrlHelper.with().basketSendConfirmation(orderId, paylineObjectGet(), new UrlHelper.UrlHelperListener() {

            @Override
            public void onSuccess(String result) {

                try {

                    // PARSE CONFIRMATION
                    JSONObject myObject = new JSONObject(result);

                    JSONObject error = myObject.getJSONObject("error");
                    if (AldalioHelper.isJsonValid(error)) {
                        loader.success();
                    }
                    else {
                        error = myObject.getJSONObject("error");
                        String errorMsg = JSONHelper.getString(error, "message", "");
                        loader.failure(errorMsg);
                    }


                } catch (JSONException e1) {
                    e1.printStackTrace();
                    loader.failure("");
                }

            }

            @Override
            public void onFailure(Throwable error) {
                loader.failure("");
            }

            @Override
            public void onFinish() {

            }
        });
    }

    // ************************************* Builder Functions for server without reference to the object's attribute*************************************

    /** builds JSON for the coordinates (megacarte, email, delivery and invoice addresses)*/
    private JSONObject buildJSONForCoordonnees(){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        // Returns null on JSONException, and the caller stores that as the coordonnees value.
        JSONObject myJSON = new JSONObject();
        try {

            myJSON.put(JSONBasket.megacarte, megacarteNumber);
            myJSON.put(JSONBasket.email, emailGet());

            // The creationMegacarte key depends on whether a birth date is held, not on the
            // creationMegacarte field, and dateNaissance is sent only when it is true.
            if (megacarteInformation.isEmpty()){
                myJSON.put(JSONBasket.creationMegacarte, false);
            }
            else {
                myJSON.put(JSONBasket.creationMegacarte, true);
                myJSON.put(JSONBasket.dateNaissance, megacarteInformationGet());
            }

            // Each postal mode sends its own stored address or pickup point. Demat, both shop
            // modes and any other type fall to default and send a null delivery address.
            LivraisonType type = basketDelivery.currentLivraisonTypeGet();
            switch (type){
                case colissimoMesAdresses:
                    Address address = basketDelivery.modePosteColissimoMesAdressesAddressGet();

                    if (address == null) myJSON.put(JSONBasket.adresseLivraison, JSONObject.NULL);
                    else myJSON.put(JSONBasket.adresseLivraison, address.toJSONObject());

                    break;
                case colissimoBureauDePoste:
                    PointRetraitAcheminement pointColissimoBDP = basketDelivery.modePosteColissimoBureauDePostePointRetraitGet();

                    if (pointColissimoBDP == null) myJSON.put(JSONBasket.adresseLivraison, JSONObject.NULL);
                    else myJSON.put(JSONBasket.adresseLivraison, pointColissimoBDP.toJSONForBasket());

                    break;
                case colissimoCommercant:
                    PointRetraitAcheminement pointColissimoCom = basketDelivery.modePosteColissimoCommercantPointRetraitGet();

                    if (pointColissimoCom == null) myJSON.put(JSONBasket.adresseLivraison, JSONObject.NULL);
                    else myJSON.put(JSONBasket.adresseLivraison, pointColissimoCom.toJSONForBasket());

                    break;
                case chronopost:
                    Address addressChronopost = basketDelivery.modePosteChronopostAddressGet();

                    if (addressChronopost == null) myJSON.put(JSONBasket.adresseLivraison, JSONObject.NULL);
                    else {
                        String addedPhoneNumber = basketDelivery.modePosteChronopostPhoneNumberAddedGet();
                        // A non-empty extra phone number replaces the telephone on the address
                        // basketDelivery returned before it is serialized. An empty one keeps the
                        // address's own number.
                        if (!addedPhoneNumber.isEmpty()) { addressChronopost.setTelephone(addedPhoneNumber); }

                        myJSON.put(JSONBasket.adresseLivraison, addressChronopost.toJSONObject());
                    }
                    break;
                default:
                    myJSON.put(JSONBasket.adresseLivraison, JSONObject.NULL);
                    break;
            }

            if (invoiceAddress != null) myJSON.put(JSONBasket.adresseFacturation,invoiceAddress.toJSONObject());
            else myJSON.put(JSONBasket.adresseFacturation,JSONObject.NULL);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    /** builds JSON for the emballage cadeau*/
    private JSONObject buildJSONForEmballageCadeau(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            // Both values come from basketDelivery, which parseJSONForEmballageCadeau fills.
            myJSON.put(JSONBasket.prixEmballageCadeau, basketDelivery.getPrixEmballageCadeau());
            myJSON.put(JSONBasket.emballageCadeauSelected, basketDelivery.getEmballageCadeauIsSelectedByUser());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    /** builds JSON for the paiement details*/
    private JSONObject buildJSONForPaiement(){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        JSONObject myJSON = new JSONObject();
        try {
            // totalTTC is the gross amount, and cb is what is left for card payment after the
            // advantage, bon and carte cadeau. Example: totals of 55, a bon of 10 and a carte
            // cadeau of 100 send totalTTC 55, cb 0, bon montant 10 and card montant 45.
            myJSON.put(JSONBasket.totalTTC, totalTTC());
            myJSON.put(JSONBasket.cb, basketTotalAmountToPay());

            // bon d'achat set or not
            if (bonSelectedAndValid == null) myJSON.put(JSONBasket.bonAchat, JSONObject.NULL);
            else {
                JSONObject bonAchat = new JSONObject();
                // The bon montant is its full face value, while the carte cadeau montant below is
                // capped at what is owed.
                bonAchat.put(JSONBasket.montant, bonsGetTotalAmount());
                bonAchat.put(JSONBasket.numero, bonSelectedAndValid.getCode());
                myJSON.put(JSONBasket.bonAchat, bonAchat);
            }

            // carte cadeau set or not
            if (carteCadeauSelectedAndValid == null) myJSON.put(JSONBasket.carteCadeau, JSONObject.NULL);
            else {
                JSONObject carteCadeau = new JSONObject();
                carteCadeau.put(JSONBasket.montant, getCarteCadeauAmountToUse());
                carteCadeau.put(JSONBasket.numero, carteCadeauSelectedAndValid.getCode());
                // getCarteCadeau returns the same field tested above, so it is non-null here.
                carteCadeau.put(JSONBasket.cryptogramme, getCarteCadeau().getCheck());
                myJSON.put(JSONBasket.carteCadeau, carteCadeau);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    /** builds JSON for one guarantee */
    private JSONObject buildJSONForGarantie(final Garantie garantie, final int quantityable){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        // The quantity is the product's quantity. parseJSONForGarantie marks a guarantee selected
        // only when the returned quantity equals the product's, so the two must stay equal. On
        // JSONException the object is returned as filled so far.
        JSONObject myJSON = new JSONObject();
        try {
            myJSON.put(JSONBasket.ref, garantie.getRef());
            myJSON.put(JSONBasket.prix, garantie.getAmount());
            myJSON.put(JSONBasket.quantite, quantityable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return myJSON;
    }

    /** builds JSON for all products */
    private JSONArray buildJSONForProducts() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // One object per line; a JSONException skips that line and the loop goes on. A guarantee
        // is included when selected, without the accessibility check that getTotalAmountOfProducts
        // applies.
        JSONArray myJSONArray = new JSONArray();
        for (int i = 0; i < productsGet().size(); i++) {
            ProductInBasket currentProduct = productsGet().get(i);
            JSONObject productJSON = new JSONObject();
            try {
                productJSON.put(JSONBasket.ref, currentProduct.getRef());
                productJSON.put(JSONBasket.prix, currentProduct.priceDisplayForUnitGet());
                productJSON.put(JSONBasket.type_transaction, JSONBasket.type_transaction_Vente);
                productJSON.put(JSONBasket.quantite, currentProduct.getQuantite());

                // garantie for jeu indestructible
                if (currentProduct.getGarantieJeuIndestructible().isSelectedByUserGet()) {
                    JSONObject garantieIndestructible = buildJSONForGarantie(currentProduct.getGarantieJeuIndestructible(), currentProduct.getQuantite());
                    productJSON.put(JSONBasket.garantieJeuIndestructible, garantieIndestructible);
                }

                // garantie for extension de garantie
                if (currentProduct.getGarantieExtensionDeGarantie().isSelectedByUserGet()) {
                    JSONObject garantieConsole = buildJSONForGarantie(currentProduct.getGarantieExtensionDeGarantie(), currentProduct.getQuantite());
                    productJSON.put(JSONBasket.garantieConsole, garantieConsole);
                }

                myJSONArray.put(productJSON);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return myJSONArray;
    }

    /** builds JSON for the delivery*/
    private JSONObject buildJSONForLivraison(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            // The selectedTransport value is null when no delivery mode is selected.
            myJSON.put("selectedTransport", buildJSONForSelectedTransport());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    /** builds JSON for the selected shipping method*/
    private JSONObject buildJSONForSelectedTransport(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        // Modes are checked in a fixed priority: demat, then either shop mode, then Colissimo to
        // own address, Colissimo merchant, Colissimo post office and Chronopost. With none
        // selected it returns null. The type strings the builders write are the ones
        // parseJSONForDelivery maps back to LivraisonType.
        JSONObject myJSON = null;
        if (basketDelivery.modeDematIsSelectedGet()) {
            myJSON = buildJSONForDeliveryDemat();
        } else {
            if (basketDelivery.modeMagasinLivraisonIsSelectedGet() || basketDelivery.modeMagasinStockIsSelectedGet()) { // magasin livraison or stock magasin
                myJSON = buildJSONForDeliveryMagasin();
            } else { // colissimo
                if (basketDelivery.modePosteColissimoMesAdressesIsSelectedGet()) { // colissimo
                    myJSON = buildJSONForDeliveryColissimoMesAdresses();
                } else if (basketDelivery.modePosteColissimoCommercantIsSelectedGet()) {
                    myJSON = buildJSONForDeliveryColissimoCommercant();

                } else if (basketDelivery.modePosteColissimoBureauDePosteIsSelectedGet()) {
                    myJSON = buildJSONForDeliveryColissimoBureauDePoste();

                } else if (basketDelivery.modePosteChronopostIsSelectedGet()) {
                    myJSON = buildJSONForDeliveryChronopost();

                }
                else myJSON = null;
            }
        }

        return myJSON;
    }

    /** builds JSON for the selected shipping method if addresse = email (dematerialized)*/
    private JSONObject buildJSONForDeliveryDemat(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            // Title and price come from the current livraison mode. In this builder the type is
            // always email and there is no relay id.
            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            myJSON.put(JSONBasket.type, "email");

            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());
            myJSON.put(JSONBasket.relaisid, JSONObject.NULL);

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryDemat : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    private JSONObject buildJSONForDeliveryMagasin(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());

            // cases if no magasin is found
            if (basketDelivery.modeMagasinGetMagasin() == null || basketDelivery.modeMagasinGetMagasin().getId() == null){
                myJSON.put(JSONBasket.type, "aldalio");
                myJSON.put(JSONBasket.relaisid, JSONObject.NULL);
            }
            else {
                // Only stock mode sends stock magasin; shop delivery sends aldalio with the same
                // shop id.
                if (basketDelivery.modeMagasinStockIsSelectedGet()){
                    myJSON.put(JSONBasket.type, "stock magasin");

                }
                else myJSON.put(JSONBasket.type, "aldalio");

                myJSON.put(JSONBasket.relaisid, basketDelivery.modeMagasinGetMagasin().getId());
            }

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryMagasin : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
        return myJSON;
    }

    private JSONObject buildJSONForDeliveryColissimoMesAdresses(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            // Matches the socolissimo sans sig case in parseJSONForDelivery. No relay id applies
            // to a home address.
            myJSON.put(JSONBasket.type, "socolissimo sans sig");
            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());
            myJSON.put(JSONBasket.relaisid, JSONObject.NULL);

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryColissimoMesAdresses : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
        return myJSON;
    }

    private JSONObject buildJSONForDeliveryColissimoCommercant(){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {

            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            myJSON.put(JSONBasket.type, "socolissimo commercant a");
            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());

            // The relay id comes from the chosen merchant pickup point, or is null when none is
            // chosen.
            if (basketDelivery.modePosteColissimoCommercantPointRetraitGet() == null) myJSON.put(JSONBasket.relaisid, JSONObject.NULL);
            else myJSON.put(JSONBasket.relaisid, basketDelivery.modePosteColissimoCommercantPointRetraitGet().identifiantGet());

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryColissimoCommercant : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
        return myJSON;
    }

    private JSONObject buildJSONForDeliveryColissimoBureauDePoste(){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            myJSON.put(JSONBasket.type, "socolissimo poste");
            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());

            // The relay id comes from the chosen post office point, or is null when none is
            // chosen.
            if (basketDelivery.modePosteColissimoBureauDePostePointRetraitGet() == null) myJSON.put(JSONBasket.relaisid, JSONObject.NULL);
            else myJSON.put(JSONBasket.relaisid, basketDelivery.modePosteColissimoBureauDePostePointRetraitGet().identifiantGet());

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryColissimoBureauDePoste : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }

        return myJSON;
    }

    private JSONObject buildJSONForDeliveryChronopost(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        JSONObject myJSON = new JSONObject();
        try {
            myJSON.put(JSONBasket.titre, basketDelivery.currentLivraisonModeGet().titleGet());
            // express maps back to LivraisonType.chronopost in parseJSONForDelivery.
            myJSON.put(JSONBasket.type, "express");
            myJSON.put(JSONBasket.price, basketDelivery.currentLivraisonModeGet().priceGet());
            myJSON.put(JSONBasket.relaisid, JSONObject.NULL);

        } catch (JSONException e) {
            Log.e("BasketManager","buildJSONForDeliveryChronopost : " + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
        return myJSON;
    }

   // ************************************* Save Functions *************************************

    /** save cart on the phone if not connected */
    private void saveBasketOnFile() {

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Nothing is written for a logged-in account. The file name matches the one
        // retrieveElementsFromFile reads and saveBasketOnFileClean deletes.
        if (compteClient != null) return;

        // We save the current basket
        BasketUtils myBasketUtils = new BasketUtils();
        try {
            myBasketUtils.saveInterne(context, "basket-save.json", toJSONForSave());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** deletes the basket saved on the phone */
    private void saveBasketOnFileClean(){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        BasketUtils myBasketUtils = new BasketUtils();
        // Unlike saveBasketOnFile, this does not check compteClient, so synchPanier deletes the
        // file for logged-out users too.
        myBasketUtils.deleteFile(context, "basket-save.json");
    }

    // ************************************* Parse Functions *************************************

    /** parse Livraison */
    private void parseJSONForDelivery(JSONObject jsonObject){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        try {
            String typePoste = "";
            String typeTransport = "";
            String idPoint = "";
            double prix = 0.0;

            // Nothing is read unless the reply has a livraison entry. defaultDeliveryMessageSet
            // gets an empty string when libTransport is missing.
            if (JSONHelper.controlItem(jsonObject, JSONBasket.livraison)) {
                // Default message
                JSONObject livraisonObject = jsonObject.getJSONObject(JSONBasket.livraison);

                // Parsing Default message
                String defaultMessage = JSONHelper.getString(livraisonObject, JSONBasket.libTransport, "");
                basketDelivery.defaultDeliveryMessageSet(defaultMessage);

                // Parsing Livraison details
                if (JSONHelper.controlItem(livraisonObject, JSONBasket.availableTransports)) {

                    // An availableTransports value that is not a JSON array is ignored.
                    Object dataObject = livraisonObject.get(JSONBasket.availableTransports);
                    if (dataObject instanceof JSONArray) {

                        JSONArray array = (JSONArray) dataObject;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject deliveryObject = array.getJSONObject(i);

                            typePoste = JSONHelper.getString(deliveryObject, JSONBasket.type, "");
                            typeTransport = JSONHelper.getString(deliveryObject, JSONBasket.titre, "");
                            idPoint = JSONHelper.getString(deliveryObject, JSONBasket.relaisid, "");

                            // Prix livraison
                            prix = 0.0;
                            // get throws when an entry has no price key. That ends the whole loop
                            // in the catch, so later transports are not registered.
                            Object prixObject = deliveryObject.get(JSONBasket.price);

                            // Only Double or Integer prices are used; any other form, such as a
                            // string, leaves the price at 0.
                            if (prixObject instanceof Double || prixObject instanceof Integer)
                                prix = JSONHelper.getDouble(deliveryObject, JSONBasket.price);

                            // Each known type string marks the matching LivraisonType available,
                            // passing true only for the first array entry. Unknown type strings
                            // are ignored.
                            switch (typePoste) {
                                case "aldalio":
                                    LivraisonType livraison = LivraisonType.magasinLivraison;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                                case "stock magasin":
                                    livraison = LivraisonType.magasinStock;

                                    // A stock entry without a relay id is skipped entirely. If it
                                    // is the first entry, no transport receives true.
                                    if (!idPoint.isEmpty()){
                                        basketDelivery.modeMagasinStockSetup(idPoint);
                                        if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    }

                                    break;
                                case "express":
                                    livraison = LivraisonType.chronopost;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                                case "socolissimo sans sig":
                                    livraison = LivraisonType.colissimoMesAdresses;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                                case "socolissimo commercant a":
                                    livraison = LivraisonType.colissimoCommercant;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                                case "socolissimo poste":
                                    livraison = LivraisonType.colissimoBureauDePoste;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                                case "email":
                                    // get livraison mail
                                    livraison = LivraisonType.demat;
                                    if (i==0)
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, true);
                                    else
                                        basketDelivery.livraisonTypeBecomesAvailable(livraison, typeTransport, prix, false);
                                    break;
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the delivery");
            e.printStackTrace();
        }
    }

    /** parse Emballage Cadeau */
    private void parseJSONForEmballageCadeau(JSONObject jsonObject){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        double prixEmballageCadeau = 0.0;

        try {
            // Gift wrap is replaced only when its price is numeric and not negative; otherwise
            // basketDelivery keeps what resetObject left.
            if (JSONHelper.controlItem(jsonObject, JSONBasket.emballageCadeau)) {
                JSONObject emballageCadeauObject = jsonObject.getJSONObject(JSONBasket.emballageCadeau);
                Object prixEmballageObject = emballageCadeauObject.get(JSONBasket.prixEmballageCadeau);

                if (prixEmballageObject instanceof Double || prixEmballageObject instanceof Integer ) {
                    prixEmballageCadeau = JSONHelper.getDouble(emballageCadeauObject, JSONBasket.prixEmballageCadeau);

                    if (prixEmballageCadeau >= 0.0) {
                        EmballageCadeau emballageCadeau = new EmballageCadeau(prixEmballageCadeau);

                        // Without a valid boolean, the new EmballageCadeau keeps the selection its
                        // constructor gave it.
                        if (JSONHelper.booleanControl(emballageCadeauObject, JSONBasket.emballageCadeauSelected)) {
                            emballageCadeau.setEmballageCadeauIsSelected(JSONHelper.getBoolean(emballageCadeauObject, JSONBasket.emballageCadeauSelected));
                        }

                        basketDelivery.setEmballageCadeau(emballageCadeau);
                    }
                }
            }

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the emballage cadeau");
            e.printStackTrace();
        }
    }

    /** parse Coordonnees */
    private void parseJSONForCoordonnees(JSONObject jsonObject){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        String dateNaissance = "";

        try {
            if (JSONHelper.controlItem(jsonObject, JSONBasket.coordonnees)) {
                JSONObject coordonneesObject = jsonObject.getJSONObject(JSONBasket.coordonnees);
                dateNaissance = JSONHelper.getString(coordonneesObject, JSONBasket.dateNaissance, "");

                // With no birth date, creation is set when there is no account or the account has
                // no megacarte. An account with one leaves the flag false, as reinitBasket set it.
                // A birth date sets the flag and stores the date for buildJSONForCoordonnees.
                if (dateNaissance.isEmpty()){
                    // J'ai deja une carte logee ou non ?
                    if (compteClient == null) setCreationMegacarte(true);
                    else {
                        if (compteClient.getMegacarte() == null || compteClient.getMegacarte().isEmpty()) setCreationMegacarte(true);
                    }
                }
                else {
                    setCreationMegacarte(true);
                    megacarteInformationSet(dateNaissance);
                }

            }

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the emballage cadeau");
            e.printStackTrace();
        }
    }

    /** parse Garantie */
    private  Garantie parseJSONForGarantie(JSONObject jsonObject, String garantieType, int quantite){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        // When the key is absent, this default Garantie is returned untouched.
        Garantie garantie = new Garantie();

        try {
            if (JSONHelper.controlItem(jsonObject, garantieType)) {
                JSONObject garantieObject = jsonObject.getJSONObject(garantieType);

                Object prixGarantieObject = garantieObject.get(JSONBasket.prix);
                // A non-numeric price leaves the amount unset.
                if (prixGarantieObject instanceof Double || prixGarantieObject instanceof Integer )
                    garantie.amountSet(JSONHelper.getDouble(garantieObject, JSONBasket.prix));

                // A null ref marks the guarantee not accessible, which keeps it out of
                // getTotalAmountOfProducts.
                if (garantieObject.isNull(JSONBasket.ref)){
                    garantie.isAccessibleSet(false);
                }
                else {
                    garantie.isAccessibleSet(true);
                    garantie.refSet(JSONHelper.getString(garantieObject, JSONBasket.ref, ""));
                }

                // Selected only when the guarantee quantity equals the product's: product quantity
                // 2 with a guarantee quantite of 2 is selected, and 0 is not. A missing quantite
                // throws, and the guarantee is returned as filled up to that point.
                int quantityab = garantieObject.getInt(JSONBasket.quantite);
                if (quantityab == quantite) garantie.isSelectedByUserSet(true);
                else garantie.isSelectedByUserSet(false);
            }

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the context (products - parseGarantie)");
            e.printStackTrace();
        }
        return garantie;
    }

    /** parse Products */
    private void parseJSONForProducts(JSONObject jsonObject){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        try {


            // A reply without context leaves products as reinitBasket left it.
            if (JSONHelper.controlItem(jsonObject, JSONBasket.context) == false) return;

            JSONObject context = jsonObject.getJSONObject(JSONBasket.context);
            JSONArray prodObject = context.getJSONArray(JSONBasket.panier);

            // Products are collected in a new list and swapped in only after every entry has
            // parsed. One bad entry throws out of the loop, and products stays as reinitBasket
            // left it.
            List<ProductInBasket> productsList = new ArrayList<ProductInBasket>();
            ProductInBasket currentProduct = null;

            // get all products in the cart
            for (int i = 0; i < prodObject.length(); i++) {
                currentProduct = null;

                JSONObject myProduct = prodObject.getJSONObject(i);

                // get basic stuff
                String title = JSONHelper.getString(myProduct, JSONBasket.titre, "");
                String jaquette = JSONHelper.getString(myProduct, JSONBasket.jaquette_url, "");
                String ref = JSONHelper.getString(myProduct, JSONBasket.ref, "");
                // quantite, prix_vente, pastilles and quantite_max throw when missing. The other
                // fields fall back to defaults, with prix_special falling back to
                // JSONBasket.prixSpecialNull.
                int quantite = myProduct.getInt("quantite");
                String format = JSONHelper.getString(myProduct, JSONBasket.format, "");
                double prix_vente = myProduct.getDouble(JSONBasket.prix_vente);
                double prix_special = JSONHelper.getDouble(myProduct, JSONBasket.prix_special, JSONBasket.prixSpecialNull);

                // get garanties
                Garantie garantieJeuIndestructible = parseJSONForGarantie(myProduct, JSONBasket.garantieJeuIndestructible, quantite);
                Garantie garantieExtensionDeGarantie = parseJSONForGarantie(myProduct, JSONBasket.garantieConsole, quantite);

                String corresp_machine = JSONHelper.getString(myProduct, JSONBasket.corresp_machine, "");
                String additionnalMessage = JSONHelper.getString(myProduct, JSONBasket.additionnalMessage, "");
                JSONArray pastillesArray = myProduct.getJSONArray(JSONBasket.pastilles);

                // parse pastilles
                List<Pastille> pastillesList = new ArrayList<Pastille>();
                Pastille currentPastille = null;

                for (int j = 0; j < pastillesArray.length(); ++j) {
                    currentPastille = null;
                    JSONObject pastillesObject = pastillesArray.getJSONObject(j);
                    String pastilleText = JSONHelper.getString(pastillesObject, JSONBasket.text, "");
                    String backgroundColor = JSONHelper.getString(pastillesObject, JSONBasket.backgroundColor, "");

                    currentPastille = new Pastille(pastilleText, backgroundColor);
                    pastillesList.add(currentPastille);
                }

                int disponibiliteACE = myProduct.getInt(JSONBasket.quantite_max);

                currentProduct = new ProductInBasket(title, jaquette, ref, quantite, format, prix_vente, prix_special, corresp_machine, additionnalMessage, pastillesList, disponibiliteACE, garantieJeuIndestructible, garantieExtensionDeGarantie);
                productsList.add(currentProduct);
            }

            products = productsList;

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the context (products)");
            e.printStackTrace();
        }
    }

    /** parse header messages */
    private void parseJSONForHeaderMessages(JSONObject jsonObject){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        try {

            // Entries are appended. A missing header array or a bad entry stops the loop, keeping
            // the messages already added.
            JSONArray headerArray = jsonObject.getJSONArray("header");

            MessageHeader currentMessage = null;
            for (int i=0; i < headerArray.length(); i++) {
                currentMessage = null;

                JSONObject myMessageObject = headerArray.getJSONObject(i);

                // texte du message
                String textValue = JSONHelper.getString(myMessageObject, JSONBasket.text, "");
                String colorValue = JSONHelper.getString(myMessageObject, JSONBasket.textColor, "");

                // creation du message
                currentMessage = new MessageHeader(textValue, colorValue);

                headerMessages.add(currentMessage);
            }


        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the header messages");
            e.printStackTrace();
        }

    }

    /** parse avantages */
    private void parseJSONForAvantages(JSONObject jsonObject){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        try {
            // getJSONObject and getString throw when avantages or qrCode is missing, so in that
            // case no advantage texts are read.
            JSONObject avantagesObject = jsonObject.getJSONObject("avantages");

            String value = avantagesObject.getString("qrCode");
            // An empty qrCode hides the code, and QRcodeValue keeps the empty value reinitBasket
            // gave it.
            if (value.equals("")){
                qrcodeShouldBeDisplayedSet(false);
            }
            else {
                setQRcodeValue(value);
                qrcodeShouldBeDisplayedSet(true);
            }

            // parsing des avantages
            JSONArray advantageArray = avantagesObject.getJSONArray("texts");

            MessageAdvantage currentAvantage = null;
            for (int i=0; i < advantageArray.length(); i++){

                currentAvantage = null;
                value = advantageArray.getString(i);
                // Texts arrive URL-encoded, so 10%25+off decodes to 10% off. Each text is appended
                // to avantagesList.
                value = URLDecoder.decode(value, "UTF-8");

                currentAvantage = new MessageAdvantage(value);
                avantagesList.add(currentAvantage);
            }

        } catch (JSONException e) {
            Log.e("Basket JSON Parsing","JSON parsing failed in the avantages");
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("Basket JSON Parsing", "JSON parsing failed in the context (products)");
            e.printStackTrace();
        }
    }

    /** parse Horaires */
    private  void parseJSONForHoraires(JSONObject jsonObject){
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        try{
            // A missing horaires gives an empty string.
            horairesMagSet(JSONHelper.getString(jsonObject, JSONBasket.horaires, ""));
        } catch (JSONException e) {
            Log.e("Basket JSON Parsing",e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /** parse OrderID */
    private void parseJSONForOrderID(JSONObject jsonObject){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        try {
            // cmdid is used only when the reply holds it as an Integer; any other form gives
            // JSONBasket.cmdidError. A missing cmdid throws from get and leaves orderID unchanged.
            int orderConfirmationID = JSONBasket.cmdidError;

            Object cmdidObject = jsonObject.get(JSONBasket.cmdid);
            if (cmdidObject instanceof Integer) orderConfirmationID = JSONHelper.getInt(jsonObject, JSONBasket.cmdid);

            orderIDSet(orderConfirmationID);

            // cmd_message is read only for the error value; otherwise cmdMessage keeps its earlier
            // content.
            if (orderConfirmationID == JSONBasket.cmdidError) {
                String cmdMessageValue = JSONHelper.getString(jsonObject, JSONBasket.cmd_message, "");
                cmdMessageSet(cmdMessageValue);
            }

        } catch (JSONException e) {
            Log.d("Basket JSON Parsing", "JSON parsing failed in the horaires");
            e.printStackTrace();
        }
    }

    /** parse basket */
    public void parseBasket(String stringServerResponse) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Wiping first makes the reply replace the whole basket. That includes the bon, carte
        // cadeau, invoice address, email and advantage code chosen locally, all of which
        // reinitBasket clears.
        reinitBasket();

        try {
            Log.d(TraceHelper.getClass(getClass().getName()), stringServerResponse);

            JSONObject jsonObject = new JSONObject(stringServerResponse);

            // Each section parser catches its own JSONException, so a broken section stays at its
            // reset defaults while the others still parse. parseJSONForCoordonnees reads
            // compteClient, which reinitBasket leaves in place.
            parseJSONForHeaderMessages(jsonObject);
            parseJSONForDelivery(jsonObject);
            parseJSONForEmballageCadeau(jsonObject);
            parseJSONForProducts(jsonObject);
            parseJSONForAvantages(jsonObject);
            parseJSONForHoraires(jsonObject);
            parseJSONForOrderID(jsonObject);
            parseJSONForCoordonnees(jsonObject);

            printListOfProducts();


        } catch (JSONException e) {
            // Reached only when the reply is not a JSON object, which leaves the basket fully
            // reset.
            e.printStackTrace();
        }
    }

    // retrieve basket on the phone, used for disconnected users to recreate the cart
    private void retrieveElementsFromFile(){

        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());


        BasketUtils basketUtilies = new BasketUtils();
        // With no saved file nothing is added.
        boolean fileExiste = basketUtilies.fileExists(context, "basket-save.json");

        if(!fileExiste) return;

        try {
            StringBuffer sourceString = basketUtilies.readInterne(context, "basket-save.json");
            String myJSONCode = sourceString.toString();

            JSONObject basketJSON = new JSONObject(myJSONCode);
            // Reads the layout written by toJSONForSave.
            JSONArray listProduitsOfJSONFile = basketJSON.getJSONArray("productsInBasket");
            int size = listProduitsOfJSONFile.length();

            // The advantage code was URL-encoded by toJSONForSave and is decoded back here.
            codeAvantageString = URLDecoder.decode(basketJSON.getString("codeadvantage"),"UTF-8");

            // Products are appended to the current list. Each one is rebuilt from three values
            // alone: ref, quantity and price, each read as a string, URL-decoded and then parsed.
            for (int i=0; i < size; i++){

                try {
                    JSONObject tmpProduct = listProduitsOfJSONFile.getJSONObject(i);

                    String refProduct = URLDecoder.decode(tmpProduct.getString("ref").toString(),"UTF-8");
                    int quantityProduct = Integer.parseInt(URLDecoder.decode(tmpProduct.getString("quantity").toString(),"UTF-8"));
                    double priceProduct = Double.parseDouble(URLDecoder.decode(tmpProduct.getString("price").toString(),"UTF-8"));

                    products.add(new ProductInBasket(refProduct, quantityProduct, priceProduct));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException on one product stops the loop, keeping the products read
                    // before it.
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ************************************* Other *************************************

    @Override
    public String toString() {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Reports the unit count from getNbProductsInBasket and the creationMegacarte flag.
        return "nb products : " + this.getNbProductsInBasket() + " - creationMegacarte : " + AldalioHelper.boolToString(creationMegacarte);
    }
}
