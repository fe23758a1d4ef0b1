/*
 * Represents a parcel pickup point with its address, coordinates, distance, daily opening hours
 * and two flags, all defaulting to empty strings, 0 or false. It implements Parcelable so it can
 * be passed between Android components. writeToParcel emits the fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order.
 * toJSONForBasket maps a subset of the fields onto the address keys of JSONAddress, so the point
 * can be sent as a basket delivery address.
 */
package fr.aldalio.app.model.basket;

import android.os.Parcel;
import android.os.Parcelable;

import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.json.JSONAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class PointRetraitAcheminement implements Parcelable
{

    /**
     * Required by Parcelable for unmarshalling; createFromParcel delegates to the private
     * constructor, and newArray returns an array of nulls of the requested size.
     */
    public static final Creator<PointRetraitAcheminement> CREATOR = new Creator<PointRetraitAcheminement>() {
        @Override
        public PointRetraitAcheminement createFromParcel(Parcel in) {
            return new PointRetraitAcheminement(in);
        }

        @Override
        public PointRetraitAcheminement[] newArray(int size) {
            return new PointRetraitAcheminement[size];
        }
    };

    private String accesPersonneMobiliteReduite = "";
    private String adresse1 = "";
    private String adresse2 = "";
    private String adresse3 = "";
    private String codePostal = "";
    /**
     * Coordinates are kept as strings, not numbers, and are copied as strings through the parcel.
     */
    private String coordGeolocalisationLatitude = "";
    private String coordGGeolocalisationLongitude = "";
    private int distanceEnMetre = 0;
    /**
     * Opening hours have setters only; in this class they are read only by writeToParcel, so they
     * travel through the parcel but are not put into the basket JSON.
     */
    private String horairesOuvertureLundi = "";
    private String horairesOuvertureMardi = "";
    private String horairesOuvertureMercredi = "";
    private String horairesOuvertureJeudi = "";
    private String horairesOuvertureVendredi = "";
    private String horairesOuvertureSamedi = "";
    private String horairesOuvertureDimanche = "";
    private String identifiant = "";
    private String indiceDeLocalisation = "";
    private String localite = "";
    private String nom = "";
    private String countryCode = "";
    /**
     * These boxed flags default to false and are parcelled as single bytes.
     */
    private Boolean isPoste = false;
    private Boolean isInWater = false;

    public PointRetraitAcheminement() {
    }

    /**
     * Reads each field in exactly the order writeToParcel writes it. Parcel values carry no names,
     * so adding, removing or reordering a field on one side without the other shifts every later
     * read onto the wrong value.
     */
    private PointRetraitAcheminement(Parcel in)
    {
        accesPersonneMobiliteReduite = in.readString();
        adresse1 = in.readString();
        adresse2 = in.readString();
        adresse3 = in.readString();
        codePostal = in.readString();
        coordGeolocalisationLatitude = in.readString();
        coordGGeolocalisationLongitude = in.readString();
        distanceEnMetre = in.readInt();
        horairesOuvertureLundi = in.readString();
        horairesOuvertureMardi = in.readString();
        horairesOuvertureMercredi = in.readString();
        horairesOuvertureJeudi = in.readString();
        horairesOuvertureVendredi = in.readString();
        horairesOuvertureSamedi = in.readString();
        horairesOuvertureDimanche = in.readString();
        identifiant = in.readString();
        indiceDeLocalisation = in.readString();
        localite = in.readString();
        nom = in.readString();
        countryCode = in.readString();
        // Booleans are rebuilt from a byte: a 1 written for true reads back as true, a 0 reads
        // back as false, and any other non-zero byte is also taken as true.
        isPoste = in.readByte() != 0;
        isInWater = in.readByte() != 0;
    }

    /**
     * Returns the isInWater flag; it has no setter here, so it is false unless restored from a
     * parcel.
     */
    public Boolean getInWater() {
        return isInWater;
    }

    /**
     * Returns 0 because the parcel holds only strings, an int and bytes, and no file descriptors.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes 19 strings, one int and two bytes, in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(accesPersonneMobiliteReduite);
        out.writeString(adresse1);
        out.writeString(adresse2);
        out.writeString(adresse3);
        out.writeString(codePostal);
        out.writeString(coordGeolocalisationLatitude);
        out.writeString(coordGGeolocalisationLongitude);
        out.writeInt(distanceEnMetre);
        out.writeString(horairesOuvertureLundi);
        out.writeString(horairesOuvertureMardi);
        out.writeString(horairesOuvertureMercredi);
        out.writeString(horairesOuvertureJeudi);
        out.writeString(horairesOuvertureVendredi);
        out.writeString(horairesOuvertureSamedi);
        out.writeString(horairesOuvertureDimanche);
        out.writeString(identifiant);
        out.writeString(indiceDeLocalisation);
        out.writeString(localite);
        out.writeString(nom);
        out.writeString(countryCode);
        // Each Boolean is unboxed here and encoded as 1 for true or 0 for false.
        out.writeByte((byte) (isPoste ? 1 : 0));
        out.writeByte((byte) (isInWater ? 1 : 0));
    }

    /**
     * Accessor for the identifier, which toJSONForBasket sends as the address id.
     */
    public String identifiantGet()
    {
        return this.identifiant;
    }

    public void setAccesPersonneMobiliteReduite(String accesPersonneMobiliteReduite) {
        this.accesPersonneMobiliteReduite = accesPersonneMobiliteReduite;
    }

    public String getAdresse1() {
        return adresse1;
    }

    public void setAdresse1(String adresse1) {
        this.adresse1 = adresse1;
    }

    public String getAdresse2() {
        return adresse2;
    }

    public void setAdresse2(String adresse2) {
        this.adresse2 = adresse2;
    }

    public void setAdresse3(String adresse3) {
        this.adresse3 = adresse3;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    public String getCoordGeolocalisationLatitude() {
        return coordGeolocalisationLatitude;
    }

    public void setCoordGeolocalisationLatitude(String coordGeolocalisationLatitude) {
        this.coordGeolocalisationLatitude = coordGeolocalisationLatitude;
    }

    public String getCoordGGeolocalisationLongitude() {
        return coordGGeolocalisationLongitude;
    }

    public void setCoordGGeolocalisationLongitude(String coordGGeolocalisationLongitude) {
        this.coordGGeolocalisationLongitude = coordGGeolocalisationLongitude;
    }

    public void setDistanceEnMetre(int distanceEnMetre) {
        this.distanceEnMetre = distanceEnMetre;
    }

    public void setHorairesOuvertureLundi(String horairesOuvertureLundi) {
        this.horairesOuvertureLundi = horairesOuvertureLundi;
    }

    public void setHorairesOuvertureMardi(String horairesOuvertureMardi) {
        this.horairesOuvertureMardi = horairesOuvertureMardi;
    }

    public void setHorairesOuvertureMercredi(String horairesOuvertureMercredi) {
        this.horairesOuvertureMercredi = horairesOuvertureMercredi;
    }

    public void setHorairesOuvertureJeudi(String horairesOuvertureJeudi) {
        this.horairesOuvertureJeudi = horairesOuvertureJeudi;
    }

    public void setHorairesOuvertureVendredi(String horairesOuvertureVendredi) {
        this.horairesOuvertureVendredi = horairesOuvertureVendredi;
    }

    public void setHorairesOuvertureSamedi(String horairesOuvertureSamedi) {
        this.horairesOuvertureSamedi = horairesOuvertureSamedi;
    }

    public void setHorairesOuvertureDimanche(String horairesOuvertureDimanche) {
        this.horairesOuvertureDimanche = horairesOuvertureDimanche;
    }

    public void setIdentifiant(String identifiant) {
        this.identifiant = identifiant;
    }

    public void setIndiceDeLocalisation(String indiceDeLocalisation) {
        this.indiceDeLocalisation = indiceDeLocalisation;
    }

    public String getLocalite() {
        return localite;
    }

    public void setLocalite(String localite) {
        this.localite = localite;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    /**
     * Returns the flag set through isPosteSet; it is parcelled but not put into the basket JSON.
     */
    public Boolean isPosteGet() {
        return isPoste;
    }

    public void isPosteSet(Boolean poste) {
        isPoste = poste;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Builds an address-shaped JSONObject for the basket from this point. The identifiant becomes
     * the id, and nom fills both the nom and ste keys. Alias, prenom and phone are sent empty, and
     * both default-address flags are false. Coordinates, distance, opening hours and the two flags
     * are left out.
     */
    public JSONObject toJSONForBasket()
    {
        JSONObject gestePointsRetraits = new JSONObject();

        try {
            gestePointsRetraits.put(JSONAddress.id, this.identifiant);
            gestePointsRetraits.put(JSONAddress.alias, "");
            gestePointsRetraits.put(JSONAddress.nom, this.nom);
            gestePointsRetraits.put(JSONAddress.prenom, "");
            gestePointsRetraits.put(JSONAddress.ste, this.nom);
            gestePointsRetraits.put(JSONAddress.phone, "");
            gestePointsRetraits.put(JSONAddress.adr1, this.adresse1);
            gestePointsRetraits.put(JSONAddress.adr2, this.adresse2);
            gestePointsRetraits.put(JSONAddress.adr3, this.adresse3);
            gestePointsRetraits.put(JSONAddress.cp, this.codePostal);
            gestePointsRetraits.put(JSONAddress.ville, this.localite);
            gestePointsRetraits.put(JSONAddress.pays, this.countryCode);
            gestePointsRetraits.put(JSONAddress.deliveryIsDefault, false);
            gestePointsRetraits.put(JSONAddress.invoiceIsDefault, false);

        } catch (JSONException e) {
            Log.e("PointRetAch", e.getLocalizedMessage());
        }

        return gestePointsRetraits;
    }
}
