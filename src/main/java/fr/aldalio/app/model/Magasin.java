/*
 * Holds one store: identity, address, coordinates, phone, hours, brand and images, plus a distance
 * set from outside. It is built from empty defaults, from explicit values, or from a store JSON
 * object. The JSON constructor reads every required key first and only then calls the setters. It
 * turns the special-opening list into readable French lines and keeps image tables as JSON array
 * text, which getTabURLAsList later turns back into lists. compareTo orders stores by distance or
 * postal code, and equals and hashCode use the id only.
 */
package fr.aldalio.app.model;

import android.location.Location;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import fr.aldalio.app.helper.AldalioHelper;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store model. The natural order is by distance when both distances are positive, a store with a
 * positive distance before one without, otherwise by postal code. Equality compares ids only.
 */
public class Magasin implements Serializable,Comparable<Magasin> {

    private static final long serialVersionUID = -7643431974000473347L;
    /**
     * Kept as text; the JSON constructor stores "false" when the zingcorner key is absent.
     */
    private String cornerZing="";
    private String images360TabUrl;

    private String  id;
    private String  nom;
    private String  adresse1;
    private String  adresse2;
    private String  codePostal;
    private String  ville;
    private double  lat;
    private double  lng;
    private String tel;
    private String  horairesOuverture;
    /**
     * A distance of zero or less counts as not known in compareTo; the no-argument constructor
     * sets -1.
     */
    private float  distance=0;
    private String  ouverturesSpeciales;
    private String  enseigne;
    private String imageUrl;
    private String imagesTabUrl;
    /**
     * Default image size, replaced only by positive width and height values from JSON.
     */
    private double imageWidth = 250;
    private double imageHeight = 154;

    /**
     * Construct Magasin
     */
    public Magasin(){
        this.id ="";
        this.nom ="";
        this.adresse1 ="";
        this.adresse2 ="";
        this.codePostal ="";
        this.ville ="";
        this.lat=0;
        this.lng=0;
        this.tel ="";
        this.horairesOuverture ="";
        this.distance=-1;
        this.ouverturesSpeciales ="";
        this.enseigne ="";
        this.imageUrl ="";
        this.imagesTabUrl ="";
        this.cornerZing ="";
    }

    public Magasin(final String id,
                   final String nom,
                   final String adresse1,
                   final String adresse2,
                   final String codePostal,
                   final String ville,
                   final double lat,
                   final double lng,
                   final String tel,
                   final String horairesOuverture,
                   final float distance,
                   final String ouverturesSpeciales,
                   final String enseigne,
                   final String imageUrl,
                   final String imagesTabUrl,
                   final String cornerZing){
        new Magasin();
        this.id = id;
        this.nom = nom;
        this.adresse1 = adresse1;
        this.adresse2 = adresse2;
        this.codePostal = codePostal;
        this.ville = ville;
        this.lat=lat;
        this.lng=lng;
        this.tel = tel;
        this.horairesOuverture = horairesOuverture;
        this.distance=distance;
        this.ouverturesSpeciales = ouverturesSpeciales;
        this.enseigne = enseigne;
        this.imageUrl = imageUrl;
        this.imagesTabUrl = imagesTabUrl;
        this.cornerZing = cornerZing;
    }

    /**
     * All required keys are read before any setter runs. If one is missing, the JSONException is
     * logged and every field keeps its declaration value: strings null except id and codePostal,
     * which become empty, cornerZing empty, lat and lng 0, default image size.
     */
    public Magasin(final JSONObject jsonMagasin){

        new Magasin();

        try {
            // getString and getDouble throw on a missing key, so any absent required field sends
            // control to the catch block before a setter runs.
            final String id = jsonMagasin.getString("id");
            final String nom = jsonMagasin.getString("nom");
            final String adresse1 = jsonMagasin.getString("adresse1");
            final String adresse2 = jsonMagasin.getString("adresse2");
            final String codePostal = jsonMagasin.getString("codePostal");
            final String ville = jsonMagasin.getString("ville");
            final double lat = jsonMagasin.getDouble("latitude");
            final double lng = jsonMagasin.getDouble("longitude");
            final String tel = jsonMagasin.getString("tel");
            final String horairesOuverture = jsonMagasin.getString("horaireOuverture");
            final String ouverturesSpeciales = jsonMagasin.getString("ouverturesSpeciales");
            final String enseigne = jsonMagasin.getString("enseigne");

            // Optional keys start from these values when they are missing.
            String imageUrl = null;
            String imagesTabUrl = null;
            String images360TabUrl = null;
            String cornerZing = "false";

            if(jsonMagasin.has("imageURL"))
                imageUrl = jsonMagasin.getString("imageURL");

            // The array is kept as its JSON text, for example ["a","b"], and getTabURLAsList
            // parses it later.
            if(jsonMagasin.has("imageTableURL"))
                imagesTabUrl = jsonMagasin.getJSONArray("imageTableURL").toString();

            // A JSON null reads back as the string "null", so this test keeps a null 360 table as
            // null instead of calling getJSONArray on it.
            if(jsonMagasin.has("imageTable360URL") && !jsonMagasin.getString("imageTable360URL").equals("null"))
                images360TabUrl = jsonMagasin.getJSONArray("imageTable360URL").toString();

            if(jsonMagasin.has("zingcorner"))
                cornerZing = jsonMagasin.getString("zingcorner");

            setId(id);
            setNom(nom);
            setAdresse1(adresse1);
            setAdresse2(adresse2);
            setCodePostal(codePostal);
            setVille(ville);
            setLat(lat);
            setLng(lng);
            setTel(tel);
            setHorairesOuverture(horairesOuverture);

            if (ouverturesSpeciales != null)
                setOuverturesSpeciales(getOuverturesSpeciales(ouverturesSpeciales));

            setEnseigne(enseigne);
            setImageUrl(imageUrl);
            setImagesTabUrl(imagesTabUrl);
            setImages360TabUrl(images360TabUrl);
            setCornerZing(cornerZing);

            // Zero, negative or missing sizes keep the defaults of 250 by 154.
            if(jsonMagasin.has("width") && jsonMagasin.getDouble("width") > 0)
                imageWidth = jsonMagasin.getDouble("width");

            if(jsonMagasin.has("height") && jsonMagasin.getDouble("height") > 0)
                imageHeight = jsonMagasin.getDouble("height");

        } catch(JSONException e){
            e.printStackTrace();
            // When the parse fails, id and codePostal are made non-null so that equals and
            // compareTo, which call methods on them, can still run.
            if (getId() == null)
                setId("");
            if (getCodePostal() == null)
                setCodePostal("");
        }
    }

    /**
     * Transforme une liste "date:valeur" séparée par des ";" en texte lisible.
     * valeur contenant 1 : ouvert, valeur contenant 0 : fermé, sinon appeler le magasin
     *
     * @param value liste des ouvertures spéciales
     * @return le texte à afficher, une ligne par date
     */
    private String getOuverturesSpeciales(String value){
        StringBuilder text = new StringBuilder();

        // Only a value containing ":" is parsed, so an empty value gives empty text.
        // Every entry must contain ":".
        if (value.contains(":")) {
            // Example: "d1:10;d2:0;d3:x" gives three lines: "Ouvert le ..." for d1, because "10"
            // contains "1" and that test comes first, then "Fermé le ..." for d2, then "[...] :
            // Appeler le magasin" for d3.
            String[] listSpeciOuverture = value.split(";");

            for (String adate : listSpeciOuverture) {
                String[] spliteurl = adate.split(":");

                if (text.length() > 0)
                    text.append("\n");

                if (spliteurl[1].contains("1")) {
                    text.append("Ouvert le ");
                    text.append(formatDate(spliteurl[0]));
                } else if (spliteurl[1].contains("0")) {
                    text.append("Fermé le ");
                    text.append(formatDate(spliteurl[0]));

                } else {
                    text.append("[");
                    text.append(formatDate(spliteurl[0]));
                    text.append("] : Appeler le magasin");
                }
            }
        }
        return  text.toString();
    }

    /**
     * Turns "yyyy-MM-dd" into "Weekday D Month YYYY" with capitalised French day and month names.
     * If the date cannot be parsed, the result is an empty string, since the parse fails before
     * retDate is changed.
     */
    private String formatDate(String value){

        String retDate = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance(Locale.FRANCE);

        try {
            cal.setTime(sdf.parse(value));

            String dayOftheWeek = new SimpleDateFormat("EEEE", Locale.FRANCE).format(cal.getTime());
            // Only the first letter is upper-cased, because the French locale gives lower-case
            // names.
            dayOftheWeek = dayOftheWeek.substring(0, 1).toUpperCase() + dayOftheWeek.substring(1);
            retDate =dayOftheWeek + " " + String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + " ";

            dayOftheWeek = new SimpleDateFormat("MMMM", Locale.FRANCE).format(cal.getTime());
            dayOftheWeek = dayOftheWeek.substring(0, 1).toUpperCase() + dayOftheWeek.substring(1);
            retDate += dayOftheWeek + " ";

            retDate += String.valueOf(cal.get(Calendar.YEAR));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return retDate;
    }

    /** Renvoi une chaine de recherche contenant les champs permettant la recherche de Magasin */
    public String toSearchString() {
        // The name and city are joined by a space, lower-cased, then stripped of accents, so
        // searches can match without case or accents.
        final String searchableString = (this.nom+" "+this.ville).toLowerCase();
        return AldalioHelper.removeAccents(searchableString);
    }


    /**
     * Compare magasin
     *
     * @param another
     *            Magasin another
     * @return int compare
     */
    @Override
    public int compareTo(@NonNull Magasin another) {

        // Distances decide when both are positive. A store with a positive distance comes before
        // one with -1 (not computed), 0 or NaN. When neither is positive, postal code order decides.
        if (!Float.isNaN(this.getDistance()) && !Float.isNaN(another.getDistance())){
            if (this.getDistance() > 0 && another.getDistance()>0)
                return Float.compare(this.getDistance(), another.getDistance());
        }
        final boolean thisKnown = this.getDistance() > 0;
        if (thisKnown != (another.getDistance() > 0))
            return thisKnown ? -1 : 1;
        return getCodePostal().compareTo(another.getCodePostal());
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id decides equality; distance, name and the other fields are ignored.
        if (this.getClass() != obj.getClass()) { return false; }
        final Magasin magasin = (Magasin) obj;
        return magasin.getId().equals(this.getId());
    }

    @Override
    public int hashCode() {
        // This uses the same id as equals, so equal stores share a hash; a null id hashes to 0.
        return getId() == null ? 0 : getId().hashCode();
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public String getAdresse1() {
        return adresse1;
    }

    private void setAdresse1(String adresse1) {
        this.adresse1 = adresse1;
    }

    public String getAdresse2() {
        return adresse2;
    }

    private void setAdresse2(String adresse2) {
        this.adresse2 = adresse2;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public void setCodePostal(String codePostal) {
        this.codePostal = codePostal;
    }

    public String getVille() {
        return ville;
    }

    public void setVille(String ville) {
        this.ville = ville;
    }

    public double getLat() {
        return lat;
    }

    private void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    private void setLng(double lng) {
        this.lng = lng;
    }

    public Location getLocation() {

        // Returns null only when both coordinates are 0; a store with only one zero coordinate
        // still gets a location.
        if (lat != 0 || lng != 0){
            final Location magLocation = new Location("magLocation");
            magLocation.setLatitude(this.lat);
            magLocation.setLongitude(this.lng);
            return magLocation;
        }

        return  null;

    }

    public String getTel() {
        return tel;
    }

    private void setTel(String tel) {
        this.tel = tel;
    }

    public String getHorairesOuverture() {
        return horairesOuverture;
    }

    private void setHorairesOuverture(String horairesOuverture) {
        this.horairesOuverture = horairesOuverture;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public String getOuverturesSpeciales() {
        return ouverturesSpeciales;
    }

    private void setOuverturesSpeciales(String ouverturesSpeciales) {
        this.ouverturesSpeciales = ouverturesSpeciales;
    }

    public String getEnseigne() {
        return enseigne;
    }

    private void setEnseigne(String enseigne) {
        this.enseigne = enseigne;
    }

    private void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCornerZing() {
        return cornerZing;
    }

    private void setCornerZing(String cornerZing) {
        this.cornerZing = cornerZing;
    }

    /**
     * Turns the JSON array text built in the JSON constructor back into a list. A null or empty
     * input gives an empty list.
     */
    public List<String> getTabURLAsList(String url)
    {
        if(TextUtils.isEmpty(url))
            return new ArrayList<>();

        // Removes the enclosing brackets; "[]" then becomes empty and gives an empty list below.
        url = url.substring(1, url.length() - 1);

        if(TextUtils.isEmpty(url))
            return new ArrayList<>();

        return Arrays.asList(url.replaceAll("\"","").replace("\\","").split(","));
    }

    public List<String> getImagesTabURLAsList() {
        return getTabURLAsList(this.imagesTabUrl);
    }

    public List<String> get360ImagesTabURLAsList() {
        return getTabURLAsList(this.images360TabUrl);
    }

    private void setImagesTabUrl(String imagesTabUrl) {
        this.imagesTabUrl = imagesTabUrl;
    }

    private void setImages360TabUrl(String images360TabUrl) {
        this.images360TabUrl = images360TabUrl;
    }

    public double getImageWidth() {
        return imageWidth;
    }

    public double getImageHeight() {
        return imageHeight;
    }

    @Override
    public String toString() {
        return "Magasin [" +
                "id=" + id +
                ", nom=" + nom +
                ", adresse1=" + adresse1 +
                ", adresse2=" + adresse2 +
                ", codePostal=" + codePostal +
                ", ville=" + ville +
                ", lat=" + lat +
                ", lng=" + lng +
                ", tel=" + tel +
                ", horairesOuverture=" + horairesOuverture +
                ", ouverturesSpeciales=" + ouverturesSpeciales +
                ", enseigne=" + enseigne +
                ", imageUrl=" + imageUrl +
                ", imagesTabUrl=" + imagesTabUrl +
                ", cornerZing=" + cornerZing +
                "]";
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
