/*
 * Holds, as public static final strings, the JSON key names of a product record and of its bonus,
 * video and stock data, plus a few fixed values that are not keys. Being compile-time constants,
 * they can be used as switch labels and cannot be reassigned.
 */
package fr.aldalio.app.helper.json;

public class JSONProduct {
    /**
     * plfid is the platform key; the plural plateformes further down is a separate key.
     */
    public static final String prodPlateformeKey = "plfid";
    public static final String prodTitreKey = "titre";
    public static final String prodDetailsKey = "details";
    public static final String prodJaquetteKey = "jaquette_url";
    public static final String prodImgsKey = "images_url";
    /**
     * prix_vente and prix_special carry the same text as the keys of the same names in JSONBasket.
     */
    public static final String prodPrixVenteKey = "prix_vente";
    public static final String prodAgeKey = "age";
    public static final String prodGenreKey = "genre";
    public static final String prodBonusKey = "bonus";
    public static final String prodBonusTitleKey = "bonus_title";
    public static final String prodBonusDescrKey = "bonus_description";
    public static final String prodBonusElemsKey = "bonus_elements";
    /**
     * Keys for the elements listed under bonus_elements; title here is a different string from the
     * product's titre key.
     */
    public static final String prodBonusElemTitleKey = "title";
    public static final String prodBonusElemImgUrlKey = "imageURL";
    /**
     * The values BonusDetail, VideoIntent and VideoLogIntent are CamelCase, unlike the lowercase
     * keys around them, so any lookup must use the exact case.
     */
    public static final String prodBonusIntentKey = "BonusDetail";
    public static final String prodLinksDLCKey = "linksDLC";
    public static final String prodAccObligKey = "acc_oblig";
    public static final String prodAccRecoKey = "acc_reco";
    public static final String prodAccompteResaKey = "acompte_resa";
    public static final String prodResaKey = "reservation";
    /**
     * format, like ref and type below, has the same text as a JSONBasket key.
     */
    public static final String prodFormatKey = "format";
    public static final String prodDeviseKey = "devise";
    public static final String prodPtsFidClassic = "ptfid_classic";
    public static final String prodPtsFidStar = "ptfid_star";
    /**
     * The field name stands as written; the key text it holds is ptfid_premium.
     */
    public static final String prodPtsFidPreminum = "ptfid_premium";
    public static final String prodReseauNetKey = "reseau_internet";
    public static final String prodReseauLocalKey = "reseau_local";
    public static final String prodMultiplayerKey = "multijoueurs";
    public static final String prodVideoIntentKey = "VideoIntent";
    public static final String prodVideoIntentLogKey = "VideoLogIntent";
    public static final String prodUrlVideoKey = "code_video";
    /**
     * From VideoGet to Title the values are CamelCase and case-sensitive; Start, FirstQuartile,
     * SecondQuartile, ThirdQuartile and Complete make five stage names.
     */
    public static final String prodVideoGetUrl = "VideoGet";
    public static final String prodVideoComplete = "Complete";
    public static final String prodVideoMessage = "Message";
    public static final String prodVideoStart = "Start";
    public static final String prodVideoFirstQuartile = "FirstQuartile";
    public static final String prodVideoSecondQuartile= "SecondQuartile";
    public static final String prodVideoThirdQuartile = "ThirdQuartile";
    public static final String prodVideoImgUrl = "ImageUrl";
    public static final String prodVideoImgThumbUrl = "ImageThumbUrl";
    public static final String prodVideoTitle = "Title";
    public static final String prodPrixRepriseKey = "prix_reprise";
    public static final String prodPrixRepriseLabel1Key = "prix_reprise_label1";
    public static final String prodPrixRepriseLabel2Key = "prix_reprise_label2";
    public static final String prodDevKey = "developpeur";
    public static final String prodEditeurKey = "editeur";
    /**
     * editeur and editeurs differ by one letter and name two distinct keys.
     */
    public static final String prodEditeursKey = "editeurs";
    public static final String prodNbJoueursKey = "nb_joueurs";
    public static final String prodCorrespKey = "corresp";
    public static final String prodCorrespOrigKey = "corresp_orig";
    public static final String prodPrixSpecialKey = "prix_special";
    public static final String prodPrixSpecialTypeKey = "prix_special_type";
    /**
     * Promo and Baisse are values rather than keys, named as types for the field read with
     * prix_special_type.
     */
    public static final String prodPrixPromoType = "Promo";
    public static final String prodPrixBaisseType = "Baisse";
    public static final String prodDateSortieKey = "datesortie";
    public static final String prodDateSortieTxtKey = "datesortie_texte";
    public static final String prodDescKey = "description";
    public static final String prodRefKey = "ref";
    public static final String prodNeufKey = "neuf";
    public static final String prodVpcKey = "vpc";
    public static final String prodPlateformesKey = "plateformes";
    public static final String prodTypeKey = "type";
    public static final String prodProduitsKey = "produits";
    public static final String prodMsgAlerteKey = "msg_alerte";
    public static final String prodCompatibiliteKey = "compatibilite";
    public static final String prodNoteKey = "note";
    public static final String prodRatePegiKey = "rating_pegi";
    /**
     * stocks names the stock block; availability, magasins, nbMagasins, webStock and magStock are
     * keys of the stock data.
     */
    public static final String prodStocksKey = "stocks";
    public static final String prodStockAvailabilityKey = "availability";
    public static final String prodStockMagasinsKey = "magasins";
    public static final String prodStockNbMagasinsKey = "nbMagasins";
    public static final String prodStockWeb = "webStock";
    public static final String prodStockMagasin = "magStock";
    public static final String prodPanierConfig = "produit_panier_select_shop";

}
