/*
 * Keeps one instance of each delivery mode and records which modes the server offered and which
 * one is selected; most public methods delegate to those instances. Modes enter
 * deliveryModeAvailableArray through livraisonTypeBecomesAvailable. changeLivraisonType clears the
 * selection flag on every listed mode before setting one. Lookups of the current mode scan that
 * list in order and fall back to store delivery. Both store modes share the store set by
 * modeMagasinSetMagasin, and setting one Colissimo pickup point clears the other. Gift wrapping
 * adds to the delivery fee, and resetObject discards all of this state.
 */
package fr.aldalio.app.model.basket;

import fr.aldalio.app.model.account.Address;

import java.util.ArrayList;
import java.util.List;

public class BasketDelivery {

	//	TYPE DE LIVRAISON
	//***********************************************
	private DeliveryModeDemat modeDemat = new DeliveryModeDemat();

	private DeliveryModeMagasinLivraison modeMagasinLivraison = new DeliveryModeMagasinLivraison();
	private DeliveryModeMagasinStock modeMagasinStock = new DeliveryModeMagasinStock();

	private DeliveryModeMesAdresses modePosteColissimoMesAdresses = new DeliveryModeMesAdresses(LivraisonType.colissimoMesAdresses);

	private DeliveryModeColissimoCommercantBureauDePoste modePosteColissimoCommercant = new DeliveryModeColissimoCommercantBureauDePoste(LivraisonType.colissimoCommercant);
	private DeliveryModeColissimoCommercantBureauDePoste modePosteColissimoBureauDePoste = new DeliveryModeColissimoCommercantBureauDePoste(LivraisonType.colissimoBureauDePoste);

	private DeliveryModeMesAdresses modePosteChronopost = new DeliveryModeMesAdresses(LivraisonType.chronopost);

	/**
	 * Modes in the order they became available. Only these are scanned for the current selection
	 * and cleared on reselection.
	 */
	private ArrayList<DeliveryModeGeneric> deliveryModeAvailableArray = new ArrayList<>();


	private String defaultDeliveryMessage = "";
	private EmballageCadeau emballageCadeau = new EmballageCadeau();

//	*******************************************
//	TYPE DE LIVRAISON
//  modifie les données en fonction des livraison type qui sont disponible
	public void livraisonTypeBecomesAvailable(LivraisonType livraisonType, String title, double price, boolean defaultSelected) {
		// Calling this twice for one type adds the same instance twice. defaultSelected does not
		// clear other modes, so several may be selected; the first one in list order is then
		// reported as current.
		DeliveryModeGeneric genericMode = genericModeGet(livraisonType);
		genericMode.isAvailableSet(true);
		genericMode.titleSet(title);
		genericMode.priceSet(price);
		genericMode.isSelectedSet(defaultSelected);
		deliveryModeAvailableArray.add(genericMode);
	}

	/**
	 * Maps each type to its field instance. It returns null only for a type outside the listed
	 * cases, and the callers then use the result directly.
	 */
	private DeliveryModeGeneric genericModeGet(LivraisonType livraisonType) {

		switch (livraisonType) {
			case demat:
				return modeDemat;
			case magasinStock:
				return modeMagasinStock;
			case magasinLivraison:
				return modeMagasinLivraison;
			case colissimoMesAdresses:
				return modePosteColissimoMesAdresses;
			case colissimoCommercant:
				return modePosteColissimoCommercant;
			case colissimoBureauDePoste:
				return modePosteColissimoBureauDePoste;
			case chronopost:
				return modePosteChronopost;
		}
		return null;
	}


//	modifie les données en fonction du mode livraison choisi par l'utilisateur
	public void changeLivraisonType(LivraisonType livraisonType) {
		// The reset keeps a single selected mode among the listed ones; without it, the previous
		// choice would stay selected and could win the in-order scan.
		resetAllDeliveryModeSelection();
		DeliveryModeGeneric genericMode = genericModeGet(livraisonType);
		genericMode.isSelectedSet(true);
	}

	private void resetAllDeliveryModeSelection() {
		for (DeliveryModeGeneric deliveryModeGeneric:deliveryModeAvailableArray) {
			deliveryModeGeneric.isSelectedSet(false);
		}
	}

    public ArrayList<LivraisonType> livraisonTypeThatAreAvailable() {
		ArrayList<LivraisonType> arrayOfLivraisonTypeAvailable = new ArrayList<>();

		for (DeliveryModeGeneric deliveryModeGeneric:deliveryModeAvailableArray) {

			// Duplicates are kept when a type was made available more than once.
			arrayOfLivraisonTypeAvailable.add(deliveryModeGeneric.livraisonTypeGet());
		}
		return arrayOfLivraisonTypeAvailable;
    }

	public boolean livraisonTypeIsAvailable(LivraisonType livraisonTypeToBeTested) {
		for (DeliveryModeGeneric deliveryModeGeneric:deliveryModeAvailableArray) {
			if(deliveryModeGeneric.livraisonTypeGet() == livraisonTypeToBeTested) {
				return true;
			}

		}
		return false;
	}


	//TYPE DE LIVRAISON => DEMAT
	//***********************************************

	public String modeDematTitleGet() {
		return modeDemat.titleGet();
	}

	public double modeDematPriceGet() {
		return modeDemat.priceGet();
	}
	public Boolean modeDematIsSelectedGet() {
		return modeDemat.isSelectedGet();
	}
	

	//TYPE DE LIVRAISON => MAGASIN
	//***********************************************

	public void modeMagSelectedAndShopChangedSoSetLivraisonType() {
		// Stock pickup is chosen when it is the only offered mode, or when the current store's id
		// is in the 1h list. Example: list "12,40" and store id "40" gives magasinStock; otherwise
		// it falls back to magasinLivraison.
		if (modeMagasinStockIsTheOnlyAvailableMode() || modeMagasinStock.magasinIsCurrentChoiceCompatibleFor1hDelivery()) {
			changeLivraisonType(LivraisonType.magasinStock);
		} else {
			changeLivraisonType(LivraisonType.magasinLivraison);
		}
	}

	public LivraisonType modeMagGetLivraisonType() {
		LivraisonType livraisonTypeMag = LivraisonType.magasinLivraison;
		// Same rule as modeMagSelectedAndShopChangedSoSetLivraisonType, but this only computes the
		// type and leaves every selection flag unchanged.
		if (modeMagasinStockIsTheOnlyAvailableMode() || modeMagasinStock.magasinIsCurrentChoiceCompatibleFor1hDelivery()) {
			livraisonTypeMag = LivraisonType.magasinStock;
		}

		return livraisonTypeMag;
	}

	public String modeMagasinTitleGet() {
		// Falls back to the store delivery title whenever stock is neither the sole mode nor
		// selected, even if store delivery was never offered.
		if(modeMagasinStockIsTheOnlyAvailableMode() || modeMagasinStock.isSelectedGet()){
			return modeMagasinStock.titleGet();
		} else {
			return modeMagasinLivraison.titleGet();
		}
	}

	public String modeMagasinTitleGet(LivraisonType livraisonType) {
		// Any type other than magasinStock, including non-store types, gives the store delivery
		// title.
		if(livraisonType == LivraisonType.magasinStock){
			return modeMagasinStock.titleGet();
		} else {
			return modeMagasinLivraison.titleGet();
		}
	}


	public double modeMagasinPriceGet() {
		if(modeMagasinStockIsTheOnlyAvailableMode() || modeMagasinStock.isSelectedGet() ){
			return modeMagasinStock.priceGet();
		} else {
			return modeMagasinLivraison.priceGet();
		}
	}

	public double modeMagasinPriceGet(LivraisonType livraisonType) {
		if(livraisonType == LivraisonType.magasinStock){
			return modeMagasinStock.priceGet();
		} else {
			return modeMagasinLivraison.priceGet();
		}
	}


	public fr.aldalio.app.model.Magasin modeMagasinGetMagasin() {
		// Both modes normally hold the same store because modeMagasinSetMagasin writes it into
		// each.
		if (modeMagasinStockIsTheOnlyAvailableMode() || modeMagasinStock.isSelectedGet()) {
			return modeMagasinStock.magasinGet();
		} else {
			return modeMagasinLivraison.magasinGet();
		}

	}

	public boolean modeMagasinLivraisonIsSelectedGet() {
		return modeMagasinLivraison.isSelectedGet();
	}

	public void modeMagasinSetMagasin(fr.aldalio.app.model.Magasin magasinToSet) {
		modeMagasinLivraison.magasinSet(magasinToSet);
		modeMagasinStock.magasinSet(magasinToSet);
	}

	public void modeMagasinUserSelected1hSet(boolean userSelected1h) {
		// Does nothing unless stock pickup was offered. It sets the two store flags to opposite
		// values and leaves other modes' flags as they are.
		if(modeMagasinStock.isAvailableGet()) {
			modeMagasinLivraison.isSelectedSet(!userSelected1h);
			modeMagasinStock.isSelectedSet(userSelected1h);
		}
	}
	
	public boolean modeMagasinStockIsCurrentChoiceCompatibleFor1HDelivery(){
		return modeMagasinStock.magasinIsCurrentChoiceCompatibleFor1hDelivery();
	}

    public boolean modeMagasinStockIsMagasinInParameterCompatibleFor1HDelivery(String magasinIDToTest){
        // The id must not be null, because it is compared by calling equals on it.
        return modeMagasinStock.magasinIsMagAvailableFor1H(magasinIDToTest);
    }

	public void modeMagasinStockSetup(String magasinStock) {
		// Expects comma-separated store ids and replaces the previous list.
		modeMagasinStock.listeOfMagFor1hSet(magasinStock);
	}

	public boolean modeMagasinStockIsSelectedGet() {
		return modeMagasinStock.isSelectedGet();
	}

	public boolean modeMagasinStockIsTheOnlyAvailableMode() {
		// True only when exactly one mode is available and that mode is the stock instance.
		return (deliveryModeAvailableArray.size() == 1 && deliveryModeAvailableArray.contains(modeMagasinStock));
	}

	public String modeMagasinStockGetFirstID() {
		// Empty string when the list holds no ids.
		return modeMagasinStock.listeOfMagFirstItem();
	}

    public List<String> modeMagasinStockGetAllIds(){
        // Returns the list held by the stock mode itself, so changing it changes later 1h checks.
        return modeMagasinStock.listOfMagFor1hGet();
    }
	

	//TYPE DE LIVRAISON => colissimo mes adresses
	//***********************************************

	public String modePosteColissimoMesAdressesTitleGet() {
		return modePosteColissimoMesAdresses.titleGet();
	}

	public double modePosteColissimoMesAdressesPriceGet() {
		return modePosteColissimoMesAdresses.priceGet();
	}

	public boolean modePosteColissimoMesAdressesIsSelectedGet() {
		return modePosteColissimoMesAdresses.isSelectedGet();
	}

	public void modePosteColissimoMesAdressesSetAddress(Address deliveryAddress) {
		modePosteColissimoMesAdresses.deliveryAddressSet(deliveryAddress);
	}

	public Address modePosteColissimoMesAdressesAddressGet() {
		return modePosteColissimoMesAdresses.deliveryAddressGet();
	}
	
	//TYPE DE LIVRAISON => colissimo commercant
	//***********************************************

	public String modePosteColissimoCommercantTitleGet() {
		return modePosteColissimoCommercant.titleGet();
	}

	public double modePosteColissimoCommercantPriceGet() {
		return modePosteColissimoCommercant.priceGet();
	}

	public boolean modePosteColissimoCommercantIsSelectedGet() {
		return modePosteColissimoCommercant.isSelectedGet();
	}

	public PointRetraitAcheminement modePosteColissimoCommercantPointRetraitGet() {
		return modePosteColissimoCommercant.pointRetraitGet();
	}
	
	public void modePosteColissimoCommercantPointRetraitSet(PointRetraitAcheminement pointRetrait) {
		// Clearing the post-office point keeps one pickup point set, which the two combined
		// getters below rely on.
		modePosteColissimoCommercant.pointRetraitSet(pointRetrait);
		modePosteColissimoBureauDePoste.pointRetraitSet(null);
	}

	//TYPE DE LIVRAISON => colissimo Bureau de poste
	//***********************************************

	public String modePosteColissimoBureauDePosteTitleGet() {
		return modePosteColissimoBureauDePoste.titleGet();
	}

	public double modePosteColissimoBureauDePostePriceGet() {
		return modePosteColissimoBureauDePoste.priceGet();
	}

	public boolean modePosteColissimoBureauDePosteIsSelectedGet() {
		return modePosteColissimoBureauDePoste.isSelectedGet();
	}

	public PointRetraitAcheminement modePosteColissimoBureauDePostePointRetraitGet() {
		return modePosteColissimoBureauDePoste.pointRetraitGet();
	}

	public void modePosteColissimoBureauDePostePointRetraitSet(PointRetraitAcheminement pointRetrait) {
		// Mirrors modePosteColissimoCommercantPointRetraitSet so only one of the two points stays
		// set.
		modePosteColissimoCommercant.pointRetraitSet(null);
		modePosteColissimoBureauDePoste.pointRetraitSet(pointRetrait);
	}

	public LivraisonType modePosteColissimoCommercantsBureauDePosteGetTypeOfSelectedPointRetrait() {

		// Decided only by which point is null. If both are null or both are set, the result is
		// colissimoCommercant.
		if(modePosteColissimoBureauDePoste.pointRetraitGet() == null) {
			// si le point de retrait bureau de poste est vide, c'est que c'est un point de retrait commercant
			return LivraisonType.colissimoCommercant;
		} else if(modePosteColissimoCommercant.pointRetraitGet() == null) {
			// si le point de retrait commercant est vide, c'est que c'est un point de retrait bureau de poste
			return LivraisonType.colissimoBureauDePoste;
		}

		return LivraisonType.colissimoCommercant;
	}

	public PointRetraitAcheminement modePosteColissimoCommercantsBureauDePosteGetPointRetraitForBoth() {
		// Returns null when both points are set. When both are null it also yields null, through
		// the commercant branch.
		if(modePosteColissimoBureauDePoste.pointRetraitGet() == null) {
			// si le point de retrait bureau de poste est vide, c'est que c'est un point de retrait commercant
			return modePosteColissimoCommercant.pointRetraitGet();
		} else if(modePosteColissimoCommercant.pointRetraitGet() == null) {
			// si le point de retrait commercant est vide, c'est que c'est un point de retrait bureau de poste
			return modePosteColissimoBureauDePoste.pointRetraitGet();
		}
		return null;
	}

	//TYPE DE LIVRAISON => chronopost
	//***********************************************
	
	public String modePosteChronopostTitleGet() {
		return modePosteChronopost.titleGet();
	}

	public double modePosteChronopostPriceGet() {
		return modePosteChronopost.priceGet();
	}

	public boolean modePosteChronopostIsSelectedGet() {
		return modePosteChronopost.isSelectedGet();
	}

	public void modePosteChronopostSetAddress(Address deliveryAddress) {
		modePosteChronopost.deliveryAddressSet(deliveryAddress);
	}

	public Address modePosteChronopostAddressGet() {
		return modePosteChronopost.deliveryAddressGet();
	}
	
	public boolean modePosteChronopostPhoneNumberNeedsToBeAdded() {
		// The Chronopost address must be set first, since the check reads its telephone.
		return modePosteChronopost.phoneNumberNeedsToBeAdded();
	}
	
	public String modePosteChronopostPhoneNumberAddedGet() {
		return modePosteChronopost.phoneNumberAddedGet();
	}

	public void modePosteChronopostPhoneNumberAddedSet(String phoneNumberAdded) {
		modePosteChronopost.phoneNumberAddedSet(phoneNumberAdded);
	}
	

	// Livraison - methodes utiles
	//***********************************************
	
	public LivraisonType currentLivraisonTypeGet() {
		// en prenant directement l'array, on a pas besoin de go checker tous les modes de livraison
		for (DeliveryModeGeneric deliveryModeGeneric:deliveryModeAvailableArray) {
			// First selected mode in list order wins. With no selection or an empty list, the
			// result is magasinLivraison.
			if(deliveryModeGeneric.isSelectedGet()) {
				return deliveryModeGeneric.livraisonTypeGet();
			}
		}
		return LivraisonType.magasinLivraison;
	}

	public String currentLivraisonStringGet() {
		// Gives the label for the current type; a type outside these cases gives an empty string.
		switch (currentLivraisonTypeGet()) {
			case demat:
				return "email";
			case magasinStock:
				return "stock magasin";
			case magasinLivraison:
				return "aldalio";
			case colissimoMesAdresses:
				return "socolissimo sans sig";
			case colissimoCommercant:
				return "socolissimo commercant a";
			case colissimoBureauDePoste:
				return "socolissimo poste";
			case chronopost:
				return "express";
			default:
				return "";
		}
	}

	public DeliveryModeGeneric currentLivraisonModeGet() {
		// Same scan as currentLivraisonTypeGet, but this returns the mode object, so both agree on
		// which mode is current.
		for (DeliveryModeGeneric deliveryModeGeneric:deliveryModeAvailableArray) {
			if(deliveryModeGeneric.isSelectedGet()) {
				return deliveryModeGeneric;
			}
		}
		return modeMagasinLivraison;
	}


	public double getFraisDeLivraison() {
		// Example: mode price 4.9 with gift wrap selected and costing 2.5 gives 7.4. If wrapping
		// is selected but not accessible, getPrixEmballageCadeau returns 0 and nothing is added.
		double fraisDeLivraison = currentLivraisonModeGet().priceGet();

		if (emballageCadeau.getEmballageCadeauIsSelected()) {
			fraisDeLivraison = (fraisDeLivraison + getPrixEmballageCadeau());
		}
		return fraisDeLivraison;
	}

    public boolean noDeliveryMode(){
        // True before any mode is made available and again after resetObject.
        if (deliveryModeAvailableArray.size() == 0) {
            return true;
        } else {
            return false;
        }
    }


	public String defaultDeliveryMessageGet() {
		return defaultDeliveryMessage;
	}

	public void defaultDeliveryMessageSet(String defaultDeliveryMessage) {
		this.defaultDeliveryMessage = defaultDeliveryMessage;
	}


	//Emballage cadeau
	//************************************

	public double getPrixEmballageCadeau() {
		// The null check is needed because setEmballageCadeau accepts any value. The result is 0
		// when wrapping is not accessible, whatever its price.
		if(emballageCadeau != null) {
			if (emballageCadeau.getEmballageCadeauIsAccessible()) {
				return emballageCadeau.getPrixEmballageCadeau();
			}
		}
		return 0;
	}

	public boolean getEmballageCadeauIsSelectedByUser() {
		if(emballageCadeau != null) {
			// A selection only counts while wrapping is accessible.
			if (emballageCadeau.getEmballageCadeauIsAccessible()) {
				return emballageCadeau.getEmballageCadeauIsSelected();
			}
		}
		return false;
	}

	public boolean getEmballageCadeauIsAccessible() {
		return emballageCadeau.getEmballageCadeauIsAccessible();
	}

	public void setEmballageCadeau(EmballageCadeau newEmballageCadeau) {
		emballageCadeau = newEmballageCadeau;
	}

	public void emballageCadeauChangeStatus() {
		emballageCadeau.changeSelectedState();
	}


	public void resetObject() {
		// Replaces every mode object, the available list and gift wrapping, so selections, stores,
		// addresses, pickup points and the 1h list are lost. defaultDeliveryMessage is kept.
		modeDemat = new DeliveryModeDemat();

		modeMagasinLivraison = new DeliveryModeMagasinLivraison();
		modeMagasinStock = new DeliveryModeMagasinStock();

		modePosteColissimoMesAdresses = new DeliveryModeMesAdresses(LivraisonType.colissimoMesAdresses);

		modePosteColissimoCommercant = new DeliveryModeColissimoCommercantBureauDePoste(LivraisonType.colissimoCommercant);
		modePosteColissimoBureauDePoste = new DeliveryModeColissimoCommercantBureauDePoste(LivraisonType.colissimoBureauDePoste);

		modePosteChronopost = new DeliveryModeMesAdresses(LivraisonType.chronopost);


		deliveryModeAvailableArray = new ArrayList<>();

		emballageCadeau = new EmballageCadeau();

	}

}
