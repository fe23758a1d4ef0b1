/*
 * Builds the query URL for a pickup-point search from an Android Address and today's date, then
 * fetches the XML reply and turns it into a list of PointRetraitAcheminement. Callers pass the
 * string from getSearchAddressUrl to callAPIPoste, which opens an HTTP connection, streams the
 * body through a pull parser and fills one object per listePointRetraitAcheminement element.
 * callAPIPoste does blocking network I/O, so on Android it must run off the main thread. It
 * returns null on any failure and a possibly empty list on success, so callers must check for
 * null.
 */
package fr.aldalio.app.controller.panier.livraison.helper;

import android.location.Address;
import android.net.Uri;

import fr.aldalio.app.helper.Log;
import fr.aldalio.app.model.basket.PointRetraitAcheminement;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Regroupe le lien des appels vers la stack LaPoste
 *
 */
public final class PosteManager {

    /**
     *@param address Address
     * @return String : Url pour l'appel API LaPoste par l'adresse
     */
    public static String getSearchAddressUrl(Address address){
        // The shipping date is sent as dd/MM/yyyy, built from the device clock by getTodayDate.
        String date = getTodayDate();

        // A null address leaves the URL empty; passing "" to callAPIPoste makes new URL throw,
        // which is caught there and turned into a null result.
        String url = "";
        if(address != null) {
            // Values are URL-encoded, and a missing postal code, locality or country code
            // becomes the text "null" in the query.
            url = "https://ws.colissimo.fr/pointretrait-ws-cxf/PointRetraitServiceWS/2.0/findRDVPointRetraitAcheminement" +
                    "?accountNumber=ACCOUNT_NUMBER" +
                    "&password=PASSWORD" +
                    "&zipCode=" + Uri.encode(address.getPostalCode())+
                    "&city=" + Uri.encode(address.getLocality()) +
                    "&countryCode=" + Uri.encode(address.getCountryCode())+
                    "&shippingDate=" + date;
        }

        return url;
    }

    /**
     * @param url String : url
     * @return ArrayList<PointRetraitAcheminement> : Appel l'API de La Poste
     */
    public static ArrayList<PointRetraitAcheminement> callAPIPoste(String url) {
        // Receives each completed point in document order; it is returned empty if the reply holds
        // no listePointRetraitAcheminement element.
        ArrayList<PointRetraitAcheminement> result = new ArrayList<>();
        // The point being filled, or null between wrapper elements, so child tags outside a
        // wrapper are ignored.
        PointRetraitAcheminement pointRetraitAcheminement = null;
        HttpURLConnection connection = null;
        try {

            connection = (HttpURLConnection)new URL(url).openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 399 returns null, e.g. 404 or 500, while 3xx codes fall
            // through to parsing; the finally block still disconnects.
            if((responseCode < 200) || (responseCode > 399)) {
                return null;
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness on, getName returns the local name without any prefix, so
            // the tag names below match even when the reply uses prefixed elements.
            factory.setNamespaceAware(true);

            XmlPullParser xpp = factory.newPullParser();
            // A null encoding lets the parser detect the charset from the stream.
            xpp.setInput(connection.getInputStream(), null);
            // Returns the type of current event: START_TAG, END_TAG, etc..
            int eventType = xpp.getEventType();
            String name = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Found a start tag
                if(eventType == XmlPullParser.START_TAG) {
                    name = xpp.getName();

                    // The wrapper tag is matched ignoring case, but the switch below compares
                    // child names exactly.
                    if(name.equalsIgnoreCase("listePointRetraitAcheminement")){
                        pointRetraitAcheminement = new PointRetraitAcheminement();
                    } else if(pointRetraitAcheminement != null) {
                        // Unknown tags are skipped; nextText advances the parser to the matching
                        // END_TAG, so the xpp.next() at the bottom moves past the whole element.
                        switch (name) {
                            case "adresse1":
                                pointRetraitAcheminement.setAdresse1(xpp.nextText());
                                break;
                            case "adresse2":
                                pointRetraitAcheminement.setAdresse2(xpp.nextText());
                                break;
                            case "adresse3":
                                pointRetraitAcheminement.setAdresse3(xpp.nextText());
                                break;
                            case "codePostal":
                                pointRetraitAcheminement.setCodePostal(xpp.nextText());
                                break;
                            case "codePays":
                                pointRetraitAcheminement.setCountryCode(xpp.nextText());
                                break;
                            case "coordGeolocalisationLatitude":
                                pointRetraitAcheminement.setCoordGeolocalisationLatitude(xpp.nextText());
                                break;
                            case "coordGeolocalisationLongitude":
                                pointRetraitAcheminement.setCoordGGeolocalisationLongitude(xpp.nextText());
                                break;
                            case "typeDePoint":
                                String type = xpp.nextText();
                                // Only these four type codes set the flag to true, compared
                                // ignoring case; any other value, including empty text, sets it to
                                // false.
                                if(type.equalsIgnoreCase("BPR")||
                                        type.equalsIgnoreCase("ACP")||
                                        type.equalsIgnoreCase("CDI")||
                                        type.equalsIgnoreCase("BDP")) {

                                    pointRetraitAcheminement.isPosteSet(true);
                                } else {
                                    pointRetraitAcheminement.isPosteSet(false);
                                }
                                break;
                            case "distanceEnMetre":
                                // Non-numeric text throws NumberFormatException, which reaches the
                                // catch block and discards every point already parsed.
                                pointRetraitAcheminement.setDistanceEnMetre(Integer.parseInt(xpp.nextText()));
                                break;
                            case "horairesOuvertureDimanche":
                                pointRetraitAcheminement.setHorairesOuvertureDimanche(xpp.nextText());
                                break;
                            case "horairesOuvertureJeudi":
                                pointRetraitAcheminement.setHorairesOuvertureJeudi(xpp.nextText());
                                break;
                            case "horairesOuvertureLundi":
                                pointRetraitAcheminement.setHorairesOuvertureLundi(xpp.nextText());
                                break;
                            case "horairesOuvertureMardi":
                                pointRetraitAcheminement.setHorairesOuvertureMardi(xpp.nextText());
                                break;
                            case "horairesOuvertureMercredi":
                                pointRetraitAcheminement.setHorairesOuvertureMercredi(xpp.nextText());
                                break;
                            case "horairesOuvertureSamedi":
                                pointRetraitAcheminement.setHorairesOuvertureSamedi(xpp.nextText());
                                break;
                            case "horairesOuvertureVendredi":
                                pointRetraitAcheminement.setHorairesOuvertureVendredi(xpp.nextText());
                                break;
                            case "identifiant":
                                pointRetraitAcheminement.setIdentifiant(xpp.nextText());
                                break;
                            case "indiceDeLocalisation":
                                pointRetraitAcheminement.setIndiceDeLocalisation(xpp.nextText());
                                break;
                            case "localite":
                                pointRetraitAcheminement.setLocalite(xpp.nextText());
                                break;
                            case "nom":
                                pointRetraitAcheminement.setNom(xpp.nextText());
                                break;
                            case "accesPersonneMobiliteReduite":
                                pointRetraitAcheminement.setAccesPersonneMobiliteReduite(xpp.nextText());
                                break;
                        }
                    }
                } else if(eventType == XmlPullParser.END_TAG){
                    name = xpp.getName();

                    // Closing the wrapper appends the finished point and clears the slot, so a
                    // later stray child tag cannot modify it.
                    if(name.equalsIgnoreCase("listePointRetraitAcheminement")){
                        if(pointRetraitAcheminement != null) {
                            result.add(pointRetraitAcheminement);
                            pointRetraitAcheminement = null;
                        }
                    }
                }

                // Reads the next event; the loop ends at END_DOCUMENT or when an exception stops
                // the parse.
                eventType = xpp.next();

            }
        } catch (Exception e) {
            // Network, parser and number errors all end here and yield null rather than a partial
            // list.
            Log.e("exception", e.toString());
            return null;
        } finally {
            // Runs on every path, including the early return for a bad status code.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }

    /**
     * @return date du jour au format jj/mm/aaaa
     */
    private static String getTodayDate(){
        // Uses the device's default time zone, so the date sent is the local calendar day.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so March reads as 2 and becomes 3.
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DAY_OF_MONTH);

        String dayStr = String.valueOf(day);
        String monthStr = String.valueOf(month);

        // Single digits are zero-padded: day 5 and month 3 become "05" and "03", giving "05/03/"
        // followed by the year.
        if(day < 10){
            dayStr = "0" + dayStr;
        }
        if(month < 10){
            monthStr = "0" + monthStr;
        }

        return dayStr + "/"+ monthStr +"/" + String.valueOf(year);
    }
}
