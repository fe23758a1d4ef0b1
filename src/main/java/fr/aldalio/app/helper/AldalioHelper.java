/*
 * Static helpers for the app's shop list, stored preferences, request URLs and small UI tasks,
 * working mostly on fields of the Aldalio application object and on one static user location. The
 * shop list arrives as JSON, from a cache file in private storage or from a bundled asset, and
 * getMagasinsFromString parses it. Each shop then gets its distance from the saved location, and
 * the list is sorted with the preferred shop moved to the front. Preferences are Java-serialized,
 * one file per name, into a fixed subfolder; loadDatas fills defaults from resources, reads those
 * files, then lets the signed-in account's server-side preferences override both, and
 * storePrefs(Aldalio, Activity) sends back only the modified ones. formatUrl and getPrefParams add
 * device, app, token, account and preference parameters to web-service URLs, while the remaining
 * methods check connectivity, show dialogs, filter products and read filter and video data.
 */
package fr.aldalio.app.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.internal.ServerProtocol;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.AldalioDatas;
import fr.aldalio.app.R;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.account.CompteClient;
import fr.aldalio.app.model.product.Produit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Every member is static; apart from constants, the only state this class holds itself is the last
 * user location.
 */
public class AldalioHelper {

    /**
     * Last location passed to setUserLocation, shared by every caller in the process. It stays
     * null until the first call, and while it is null magasinListSetDistanceFromUser leaves the
     * distances as they were.
     */
    private static Location userLocation;
    /**
     * Suffix appended by formatUrl, which later replaces each @ placeholder with the OS API level,
     * the app version name, the device id and the URL-encoded device model. It starts with &, so
     * it only reads as extra query parameters when the URL given to formatUrl already has a
     * ?-query.
     */
    private static final String ADDITIONNAL_PARAMS = "&os_type=android&os_version=@version&app_version=@appversion&device_id=@deviceid&device_model=@devicemodel";
    public static final String PREFS_NAME = "prefsFile";
    /**
     * Serves both as the SharedPreferences file name and as the key inside that file for the
     * generated fallback id.
     */
    private static final String PREF_DEVICE_ID = "device_id";
    /**
     * Fallback sizes returned by getScreenWidth and getScreenHeight when the display reports 0 on
     * that axis.
     */
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 600;

    /**
     * The whole string must match the platform email pattern, not just a part of it; a null mail
     * makes matcher throw a NullPointerException.
     */
    public static boolean checkEmail(String mail) {
        return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }

    public static void showWebsite(String url, Activity context) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }

        if (AldalioHelper.isOnline(context.getApplicationContext())) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } else {
            AldalioHelper.showConnectionError(context);
        }
    }

    public static void printFacebookVersion() {
        Log.v("Facebook SDK Version ", FacebookSdk.getSdkVersion());
        Log.v("Facebook API Graph ", ServerProtocol.getDefaultAPIVersion());
    }

    /**
     * Keeps only the screen-size bits of screenLayout; LARGE and XLARGE are the values at or above
     * LARGE, so both count as tablet, while SMALL, NORMAL and UNDEFINED do not.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Only Wi-Fi or cellular count as online. Before API 23 it reads the active NetworkInfo, which
     * must also report isConnected; from 23 on it only checks the transports of the active
     * Network. A missing ConnectivityManager or no active network gives false, and an
     * Ethernet-only link gives false on both paths.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //noinspection deprecation
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null)
                    return networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            } else {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }

        }

        return false;
    }


    /**
     * Same two-path check as isOnline, but only Wi-Fi is accepted. result is never changed, so any
     * case that does not reach one of the inner returns gives false.
     */
    public static boolean isConnectedWithWifi(Context context) {
        boolean result = false;

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //noinspection deprecation
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null)
                    return networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
            } else {
                Network network = cm.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                    return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }

        }

        return result;
    }

    /**
     * @return The API Level of the OS
     */
    private static int apiLevelGet() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @param sdkVersion : compare API version to this parameter.
     * @return If API level of the OS is equal to sdkVersion, or above, it returns true, false otherwise.
     */
    public static boolean apiLevelIsEqualOrMoreThan(int sdkVersion) {
        if (apiLevelGet() >= sdkVersion) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the integer versionCode, not the versionName that formatUrl sends. A
     * NameNotFoundException is rethrown as an unchecked RuntimeException, so callers do not have
     * to catch it.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * True when the telephony service reports PHONE_TYPE_NONE, so a device without a voice radio
     * yields true; GSM, CDMA and SIP types yield false.
     */
    public static boolean cantCall(Context context) {
        TelephonyManager telephonyManager =
                ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE));

        return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows a dialog with a single button labelled from the connection error string; the button
     * only cancels the dialog. The builder is tied to the given activity's window, so that
     * activity must still be alive when this runs.
     */
    public static void showErrorTitleAndMessageWithOK(Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_dialog_connection_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Same dialog built from string resource ids; showConnectionError, showCallError and
     * showLocError all go through this overload with their own title and text.
     */
    public static void showErrorTitleAndMessageWithOK(Activity activity, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.error_dialog_connection_btn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    public static void showConnectionError(Activity activity) {
        showErrorTitleAndMessageWithOK(activity, R.string.error_dialog_connection_title, R.string.error_dialog_connection_text);
    }

    public static void showCallError(Activity activity) {
        showErrorTitleAndMessageWithOK(activity, R.string.error_dialog_call_title, R.string.error_dialog_call_text);
    }

    public static void showLocError(Activity activity) {
        showErrorTitleAndMessageWithOK(activity, R.string.error_dialog_loc_title, R.string.error_dialog_loc_text);
    }

    /**
     * Reads the display size into a fresh Point; if the reported width is 0 it returns
     * DEFAULT_WIDTH (600) instead of 0, so callers never divide by or lay out with zero.
     */
    public static int getScreenWidth(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        if (size.x == 0) {
            return DEFAULT_WIDTH;
        }
        return (size.x);
    }

    /**
     * Same as getScreenWidth for the vertical axis, falling back to DEFAULT_HEIGHT (600) when the
     * height is 0.
     */
    public static int getScreenHeight(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        if (size.y == 0) {
            return DEFAULT_HEIGHT;
        }
        return (size.y);
    }

    /**
     * Joins lines without their line breaks, so the text "a\nb" comes back as "ab". available()
     * only sizes the initial buffer. If available() throws, the result is null; if readLine
     * throws, the text read so far is returned. Closing the stream is left to the caller.
     */
    public static String getStringFromFile(InputStream inputStream) {
        BufferedReader reader = null;
        StringBuilder builder = null;
        reader = new BufferedReader( new InputStreamReader(inputStream));
        try {
            builder = new StringBuilder(inputStream.available());
            String line= null;
            while ( (line = reader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return builder != null ? builder.toString() : null;
    }

    /**
     * Scans a copy of the list and returns the first shop whose id equals id, or null when none
     * does; a null id simply matches nothing.
     */
    public static Magasin getMagasinById(List<Magasin> magasinList, String id) {
        ArrayList<Magasin> magasins = new ArrayList<>(magasinList);
        for (Magasin magasin : magasins
                ) {
            if (magasin.getId().equals(id)) return magasin;
        }
        return null;
    }

    /**
     * Output follows the order of magasinList, not of ids. A shop is added once per matching id,
     * so an id listed twice in ids adds that shop twice.
     */
    public static List<Magasin> getMagasinByListOfIds(List<Magasin> magasinList, List<String> ids) {
        ArrayList<Magasin> ret_list = new ArrayList<>();
        for (Magasin magasin : magasinList) {
            for (String id : ids) {
                if (magasin.getId().equals(id)) ret_list.add(magasin);
            }
        }
        return ret_list;
    }

    /**
     * The first shop whose name equals title exactly, with case and accents included, or null when
     * none does.
     */
    public static Magasin getMagasinByTitle(List<Magasin> magasinList, String title) {
        ArrayList<Magasin> magasins = new ArrayList<>(magasinList);

        for (Magasin magasin : magasins
                ) {
            if (magasin.getNom().equals(title)) return magasin;
        }
        return null;
    }

    /**
     * A query that parses as an int is a postal-code prefix, so "75" matches "75011". Anything
     * else is lowercased in the default locale, stripped of accents and searched in each shop's
     * toSearchString(). A digit string too long for an int fails parseInt and is searched as text.
     * "" matches every shop. A null query fails parseInt and then throws in toLowerCase, which the
     * outer catch turns into the matches found so far.
     */
    public static List<Magasin> getMagasinByQuery(List<Magasin> magasinList, String query) {
        List<Magasin> retList = new ArrayList<>();
        try {
            for (Magasin magasin : magasinList) {
                try {
                    // The parse is repeated for every shop; only whether it throws matters, and
                    // its value is discarded.
                    Integer.parseInt(query);
                    if (magasin.getCodePostal().startsWith(query)) {
                        retList.add(magasin);
                    }
                } catch (NumberFormatException e) {

                    if (magasin.toSearchString().contains(AldalioHelper.removeAccents(query.toLowerCase(Locale.getDefault())))) {
                        retList.add(magasin);
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        return retList;
    }


    /**
     * Sorts the caller's list in place and returns silently when it is null. contains and remove
     * use Magasin.equals, so the first list element equal to magasinPref is taken out, and
     * magasinPref itself is inserted at index 0.
     */
    public static void reorderMagasinsList(final Magasin magasinPref, List<Magasin> magasins) {
        if (magasins == null){
            return;
        }

        // Magasin's natural order: a shop with a usable distance (positive) comes before one
        // without (NaN, zero or negative); when neither has one, the pair is ordered by postal
        // code. Until a location is known, the list is therefore ordered by postal code.
        Collections.sort(magasins);
        // Without this step the preferred shop would stay wherever the distance or postal-code
        // order put it.
        if (magasinPref != null && magasins.contains(magasinPref)) {
            magasins.remove(magasinPref);
            magasins.add(0, magasinPref);
        }
    }

    /**
     * Applies reorderMagasinsList to the preferred shop and the shop list held by the activity's
     * Aldalio application.
     */
    public static void reorderMagasinListWithActivity(Activity activity) {
        Aldalio application = ((Aldalio) activity.getApplication());
        AldalioHelper.reorderMagasinsList(application.magasinPref, application.magasins);
    }

    /**
     * Gives each shop in the application list its straight-line distance, in metres, from the
     * saved user location. Call it after setUserLocation and before sorting, since the natural
     * order of Magasin uses these distances.
     */
    public static void magasinListSetDistanceFromUser(Activity activity){
        Aldalio application = ((Aldalio) activity.getApplication());
        Location location = getUserLocation();
        if (location == null){
            return;
        }

        for (Magasin magasin : application.magasins) {
            // distanceBetween writes the distance into results[0]; a one-element array is enough
            // because the bearings are not requested.
            float[] results = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), magasin.getLat(), magasin.getLng(), results);
            magasin.setDistance(results[0]);
        }
    }

    /**
     * NFD splits an accented letter into its base letter plus a combining mark, and the regex then
     * drops every non-ASCII char. So "Évry" becomes "Evry", while a character with no ASCII
     * decomposition, such as "œ", disappears entirely.
     */
    public static String removeAccents(String string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Spaces are removed first, then the first "0" left in the string is replaced, so "06 12 34 56
     * 78" becomes "+33612345678". Other whitespace, dots and dashes are kept.
     */
    public static String formatTel(String tel) {
        return tel.replaceAll(" ", "").replaceFirst("0", "+33");
    }

    //Magasin File Utils
    public static boolean storeMagasinsInFile(Activity activity, String magasinString) {
        File fichier = new File(activity.getFilesDir().getAbsolutePath() + "/magasinFile");
        if (fichier.exists()) fichier.delete();

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(fichier);
            OutputStreamWriter oSW = new OutputStreamWriter(fos);
            oSW.write(magasinString);
            oSW.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A missing file has lastModified 0, so diff is about the current epoch time and an update is
     * always requested.
     */
    public static boolean shouldUpdateShopList(Activity activity) {
        File fichier = new File(activity.getFilesDir().getAbsolutePath() + "/magasinFile");

        long currentTime = System.currentTimeMillis();
        long lastTime = fichier.lastModified();

        long diff = currentTime - lastTime;

        // 432,000,000 ms is 5 days (432,000 s divided by 86,400), so a file written 6 days ago
        // gives true and one written yesterday gives false.
        return diff > 432000000;
    }

    /**
     * Returns null when the cache file does not exist or a read fails with an IOException. It
     * returns an empty list when the file exists but its JSON has no usable shop, or when opening
     * it throws FileNotFoundException.
     */
    public static List<Magasin> getMagasinsFromFile(Activity activity) {
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        List<Magasin> magasins = null;

        File fichier = new File(activity.getFilesDir().getAbsolutePath() + "/magasinFile");

        if (fichier.exists()) {
            magasins = new ArrayList<>();

            try {
                fis = new FileInputStream(fichier);

                inputStreamReader = new InputStreamReader(fis);
                bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;
                // Lines are joined without breaks, which does not change how the JSON parses, as
                // long as no string value inside it spans two lines.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                AldalioHelper.getMagasinsFromString(magasins, sb.toString());
                inputStreamReader.close();
                bufferedReader.close();
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return magasins;
    }

    /**
     * Parses the asset named magasinFile packaged with the app. openFd only works for assets
     * stored uncompressed; a compressed or missing asset throws FileNotFoundException, which
     * leaves an empty list, while other I/O errors return null.
     */
    public static List<Magasin> getMagasinsFromInternalFile(Activity activity) {
        FileInputStream fis = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        List<Magasin> magasins = null;

        try {
            magasins = new ArrayList<>();
            AssetFileDescriptor afd = activity.getAssets().openFd("magasinFile");
            fis = afd.createInputStream();

            inputStreamReader = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            AldalioHelper.getMagasinsFromString(magasins, sb.toString());
            inputStreamReader.close();
            bufferedReader.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return magasins;

    }

    /**
     * Appends to the given list instead of returning a new one. The text must be an object holding
     * a "magasins" array. An entry is kept only when it differs from a default Magasin() and its
     * latitude is strictly positive. A JSONException stops the loop but keeps the shops already
     * added.
     */
    public static void getMagasinsFromString(List<Magasin> magasins, String magasinString) {
        try {
            JSONObject jObj = new JSONObject(magasinString);

            JSONArray magasinsArrayJSON = jObj.getJSONArray("magasins");
            for (int i = 0; i < magasinsArrayJSON.length(); i++) {
                JSONObject magasinObj = magasinsArrayJSON.getJSONObject(i);

                Magasin magasin = new Magasin(magasinObj);
                if (!magasin.equals(new Magasin()) && magasin.getLat() > 0) {
                    magasins.add(magasin);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies preferences stored on the signed-in account into the application, and does nothing
     * when nobody is signed in or none of the three keys is set. A key holding JSON null leaves
     * the local value untouched, while an empty string clears that list.
     */
    public static void updatePrefsFromAccount(Aldalio application) {
        if (!application.userIsConnected()) {
            return;
        }

        JSONObject prefs = application.compteClientGet().preferences;
        if (prefs.isNull("mag") && prefs.isNull("machines") && prefs.isNull("genres")) {
            return;
        }

        try {
            if (!prefs.isNull("mag")) {
                // The id is looked up in the current shop list, so the preferred shop becomes null
                // if that list is not loaded yet or lacks the id.
                application.magasinPref = AldalioHelper.getMagasinById(application.magasins, prefs.getString("mag"));
            }

            if (!prefs.isNull("machines")) {
                application.consolesPref = new ArrayList<>();
                if (prefs.getString("machines").length() > 0) {
                    // "a,b" yields two entries, and a trailing comma adds no empty one because
                    // split drops trailing empty strings.
                    String[] machines = prefs.getString("machines").split(",");
                    Log.d("prefs", " machines " + machines.length);
                    if (machines.length > 0) {
                        for (String machine : machines) {
                            application.consolesPref.add(Produit.Console.toConsole(machine));
                        }
                    }
                }

            }

            if (!prefs.isNull("genres")) {
                application.genresPref = new ArrayList<>();
                if (prefs.getString("genres").length() > 0) {
                    String[] genres = prefs.getString("genres").split(",");
                    if (genres.length > 0) {
                        for (String genre : genres) {
                            application.genresPref.add(Produit.Genre.toGenre(genre));
                        }
                    }
                }

            }
            Log.d("prefs", " genres" + prefs.getString("genres"));
            Log.d("prefs", "Consoles : " + application.consolesPref.size() + " genres : " + application.genresPref.size());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a fixed-named subfolder of the private files dir, or creates it when absent. The name
     * is a constant, so every account's preference files end up in the same folder.
     */
    private static File getAccountDataDir(Activity activity) {
        File dataDir = activity.getFilesDir();
        File ret = null;
        File[] files = dataDir.listFiles();
        for (File o : files) {
            if (o.isDirectory()) {
                if (o.getName().equals("account@test.example")) {
                    ret = o;
                }
            }
        }

        //=> dir not found
        if(ret == null) {
            ret =  new File(dataDir.getAbsolutePath() + "/account@test.example");
            ret.mkdirs();
        }

        return ret;
    }


    /**
     * Writes one file per name returned by AldalioDatas.getFileList(). A name with no case in
     * storeDataInFile still gets a file holding only the object-stream header.
     */
    public static void storePrefs(Activity activity) {
        File myPrefDir = getAccountDataDir(activity);
        for (String fileName : AldalioDatas.getFileList()) {
            storeDataInFile(myPrefDir, fileName, activity);
        }
    }

    /**
     * Deletes and rewrites the file with Java serialization of the matching application field. The
     * stored classes must keep a compatible serialized form, or reading them back in loadData
     * fails with an IOException.
     */
    private static void storeDataInFile(File myPrefDir, String fileName, Activity activity) {
        File myStoredObject= new File(myPrefDir.getAbsolutePath() + "/" + fileName);
        if (myStoredObject.exists()) {
            myStoredObject.delete();
        }

        FileOutputStream fos = null;
        ObjectOutputStream os=null;
        try{
            fos = new FileOutputStream(myStoredObject,false);
            os= new ObjectOutputStream(fos);
            switch(fileName){
                case "consolesPref": os.writeObject(((Aldalio) activity.getApplication()).consolesPref); break;
                case " genrePref": os.writeObject(((Aldalio) activity.getApplication()).genresPref); break;
                case "magasinPref": os.writeObject(((Aldalio) activity.getApplication()).magasinPref); break;
                case "notifsPref": {
                    // The four notification flags are stored as one map, and loadData reads them
                    // back under the same four keys.
                    HashMap<String, Boolean> prefList = new HashMap<>();
                    prefList.put("notifAllowed", ((Aldalio) activity.getApplication()).isNotificationAllowed);
                    prefList.put("soundAllowed", ((Aldalio) activity.getApplication()).isSoundAllowed);
                    prefList.put("vibrateAllowed", ((Aldalio) activity.getApplication()).isVibrateAllowed);
                    prefList.put("ledAllowed", ((Aldalio) activity.getApplication()).isLedAllowed);
                    os.writeObject(prefList);
                }break;
                case "wishList": os.writeObject(((Aldalio) activity.getApplication()).listeDesEnviesGet()); break;
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            try {
                if(fos!=null)fos.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters here. The console and genre preferences first default to every value from the
     * resource arrays. Stored files then overwrite their fields, and the account's server-side
     * preferences override both. Files that do not exist are skipped, so their fields keep the
     * defaults or earlier values.
     */
    public static void loadDatas(Activity activity) {
        ((Aldalio) activity.getApplication()).consolesPref = new ArrayList<>(getAllConsoles(activity));
        ((Aldalio) activity.getApplication()).genresPref = new ArrayList<>(getAllGenres(activity));
        File dataDir = getAccountDataDir(activity);

        for (String o : AldalioDatas.getFileList()) {
            File file = new File(dataDir.getAbsolutePath()+"/"+o);
            if (file.exists()){
                loadData(file, activity);
            }
        }

        AldalioHelper.updatePrefsFromAccount((Aldalio) activity.getApplication());
    }

    /**
     * The file's name decides which field receives the single object read, cast to the expected
     * type. I/O, corrupt-stream and missing-class errors are printed and leave the field as it
     * was. For the wish list, any exception is caught there and reported in two toasts, and the
     * list is left unchanged.
     */
    private static void loadData(File myStoredObject, Activity activity) {
        FileInputStream fis=null;
        ObjectInputStream ois=null;
        try {

            fis = new FileInputStream(myStoredObject);

            ois = new ObjectInputStream(fis);
            if (myStoredObject.getName().equals("consolesPref")) {
                List<Produit.Console> consoles = (List<Produit.Console>) ois.readObject();
                ((Aldalio) activity.getApplication()).consolesPref = new ArrayList<>();
                ((Aldalio) activity.getApplication()).consolesPref.addAll(consoles);
            } else if (myStoredObject.getName().equals(" genrePref")) {
                List<Produit.Genre> myGenres = (List<Produit.Genre>) ois.readObject();
                ((Aldalio) activity.getApplication()).genresPref = new ArrayList<>();
                ((Aldalio) activity.getApplication()).genresPref.addAll(myGenres);
            } else if (myStoredObject.getName().equals("magasinPref")) {
                Magasin magasinPref = (Magasin) ois.readObject();
                // A stored null becomes an empty Magasin, so magasinPref is never null after this
                // branch.
                if (magasinPref == null) {
                    ((Aldalio) activity.getApplication()).magasinPref = new Magasin();
                } else {
                    ((Aldalio) activity.getApplication()).magasinPref = magasinPref;
                }
            } else if (myStoredObject.getName().equals("notifsPref")) {
                HashMap<String, Boolean> prefListLoaded = (HashMap<String, Boolean>) ois.readObject();
                ((Aldalio) activity.getApplication()).isNotificationAllowed = prefListLoaded.get("notifAllowed");
                ((Aldalio) activity.getApplication()).isSoundAllowed = prefListLoaded.get("soundAllowed");
                ((Aldalio) activity.getApplication()).isVibrateAllowed = prefListLoaded.get("vibrateAllowed");
                ((Aldalio) activity.getApplication()).isLedAllowed = prefListLoaded.get("ledAllowed");
            } else if (myStoredObject.getName().equals("wishList")) {
                try {
                    List<Produit> oldList = (List<Produit>) ois.readObject();
                    // Within one ObjectInputStream, an object written several times is read back
                    // as one instance, so the identity check in removeDuplicatesProducts drops
                    // such repeats.
                    List<Produit> wishList = removeDuplicatesProducts(oldList);
                    ((Aldalio) activity.getApplication()).listeDesEnviesSet(new ArrayList<Produit>());
                    ((Aldalio) activity.getApplication()).listeDesEnviesGet().addAll(wishList);
                } catch (Exception o) {
                    Toast.makeText(activity, o + "", Toast.LENGTH_LONG).show();
                    Toast.makeText(activity, "Suite \u00e0 une mise \u00e0 jour, votre liste de souhaits vient d'\u00eatre r\u00e9initialis\u00e9e.", Toast.LENGTH_SHORT).show();
                }
            }

        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(StreamCorruptedException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(ClassNotFoundException e){
            e.printStackTrace();
        }finally{
            try {
                if(fis!=null)fis.close();
                if(ois!=null)ois.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps the first occurrence of each product in order. Products are compared with == rather
     * than equals, so two equal but distinct Produit objects both stay. The check is quadratic in
     * the list size.
     */
    private static List<Produit> removeDuplicatesProducts(List<Produit> oldList) {
        List<Produit> wishList = new ArrayList<>();
        for (Produit produit : oldList) {
            if (!arrayListContainsProduct(wishList, produit)) {
                wishList.add(produit);
            }
        }
        return wishList;
    }

    private static boolean arrayListContainsProduct(List<Produit> wishList, Produit produit) {
        for (Produit p : wishList) {
            if (p == produit) return true;
        }
        return false;
    }

    /**
     * Converts each name in the genres resource array with Produit.Genre.toGenre, in array order;
     * loadDatas uses the result as the default preference.
     */
    private static ArrayList<Produit.Genre> getAllGenres(Context context) {
        ArrayList<Produit.Genre> ret_val = new ArrayList<>();

        for (String s : context.getResources().getStringArray(R.array.genres)) {
            ret_val.add(Produit.Genre.toGenre(s));
        }

        return ret_val;
    }

    /**
     * Converts each name in the consoles resource array with Produit.Console.toConsole, in array
     * order; loadDatas uses the result as the default preference.
     */
    private static ArrayList<Produit.Console> getAllConsoles(Context context) {
        ArrayList<Produit.Console> ret_val = new ArrayList<>();
        for (String s : context.getResources().getStringArray(R.array.consoles)) {
            ret_val.add(Produit.Console.toConsole(s));
        }
        return ret_val;
    }

    /**
     * Builds one map per title, each holding only the key "menuTitle", in the order of menuTitles.
     */
    public static List<HashMap<String, Object>> getMenu(String[] menuTitles) {
        List<HashMap<String, Object>> fillMaps = new LinkedList<HashMap<String, Object>>();
        for (String title : menuTitles) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("menuTitle", title);
            fillMaps.add(map);
        }
        return fillMaps;
    }

    /**
     * True only when code is 0 and message is exactly "OK". A missing or non-numeric code, or a
     * missing message, throws inside and counts as invalid.
     */
    public static boolean isJsonValid(JSONObject jObj) {
        try {
            return jObj.getInt("code") == 0 && jObj.getString("message").equals("OK");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only code 11 shows anything: a dialog with an empty title and the server's message. Other
     * codes and objects without a readable code are ignored.
     */
    public static void handleJsonErrors(JSONObject jObj, Context context) {
        try {
            if (jObj.getInt("code") == 11) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("");
                builder.setMessage(jObj.getString("message"));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With Aldalio.stockConfig loaded, it reads stocks.<filtre>.<key> as an int and returns 0 when
     * any level is missing. Without that config, any key other than the two handled below gives 0.
     */
    public static int getStockConfig(String filtre, String key){
        JSONObject jObj = Aldalio.stockConfig;
        Log.d("config : ", ""+jObj);
        if(jObj != null) {
            int configValue = 0;
            try {
                JSONObject dataStocks = jObj.getJSONObject("stocks");
                configValue = dataStocks.getJSONObject(filtre).getInt(key);
            } catch (JSONException e) {
                e.getStackTrace();
            }
            return configValue;
        } else {
            int distance = 0;
            int nbMagMax = 0;
            //Return default distance : 30km &&  nombre de magasins max : 16
            if(key.equals("distance")) distance = 30000;
            if(key.equals("nb_magasins_max")) nbMagMax = 16;

            // At most one of the two can be non-zero, so this returns the default for whichever
            // key matched; for example, key "distance" sets distance to 30000 and returns it.
            return distance > 0  ? distance : nbMagMax;
        }
    }

    /**
     * Adds the device and app parameters, then the push token saved under "registered" in the
     * "gcm" prefs when there is one. For a signed-in account it adds the megacarte, or the email
     * when there is no megacarte, unless the URL already carries that parameter. Placeholders are
     * substituted last, once every part has been appended.
     */
    public static String formatUrl(String url){
        String newUrl;
        String newUrlTmp;
        Context context = Aldalio.getContext();
        newUrlTmp = url + ADDITIONNAL_PARAMS;
        String osVersion = String.valueOf(Build.VERSION.SDK_INT);
        String appVersion = "";
        try {
            // String.valueOf turns a null versionName into "null"; if the lookup fails, the
            // placeholder is replaced by "".
            appVersion = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String deviceId = getDeviceId(context);
        // Manufacturer and product are joined with no separator, then URL-encoded so that spaces
        // become "+".
        String deviceModel = Build.MANUFACTURER + Build.PRODUCT;

        try{
            deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }



        final SharedPreferences regPrefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        // Check if user already registered
        String registrationId = regPrefs.getString("registered", null);
        if (registrationId != null){
            newUrlTmp += "&token_id="+registrationId;
        }

        if(((Aldalio)context.getApplicationContext()).userIsConnected()){
            CompteClient compteClient = ((Aldalio)context.getApplicationContext()).compteClientGet();

            if (compteClient.getMegacarte() != null) {
               if(!newUrlTmp.contains("&megacarte=")) {
                    newUrlTmp += "&megacarte=" +  compteClient.getMegacarte();
                }
            }else if (compteClient.getEmail() != null && !newUrlTmp.contains("&email")) newUrlTmp += "&email=" + compteClient.getEmail();
        }

        // None of the four placeholders is a substring of another one, so the order of these
        // replace calls does not change the result.
        newUrl = newUrlTmp.replace("@version", osVersion).replace("@appversion", appVersion).replace("@deviceid", deviceId).replace("@devicemodel", deviceModel);
        Log.d("url", newUrl);
        return newUrl;
    }

    /**
     * Compares the host exactly: a subdomain, a host in other letter case or a malformed URL all
     * give false.
     */
    public static boolean urlIsOnAldalioWSDomain(String url){
        try {
            String hostName = new URL(url).getHost();
            return   (hostName != null &&  hostName.equals("ws.retailer.example"));
        } catch (MalformedURLException e) {
            Log.e("url", "urlIsOnAldalioWSDomain - Url is not correctly formatted");
        }
        return false;
    }

    /**
     * Uses the platform's ANDROID_ID unless it is null, empty or the one fixed value listed here.
     * In those cases it generates a random UUID once and saves it with a synchronous commit, so
     * later calls return the same id until the app's data is cleared.
     */
    public static String getDeviceId(Context appContext) {
        String deviceId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || "".equals(deviceId) || "9774d56d682e549c".equals(deviceId)) {
            SharedPreferences sharedpreferences = appContext.getSharedPreferences(PREF_DEVICE_ID, Context.MODE_PRIVATE);
            deviceId = sharedpreferences.getString(PREF_DEVICE_ID, null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(PREF_DEVICE_ID, deviceId);
                editor.commit();
            }
        }
        return deviceId;
    }

    /**
     * Returns the filter's "choix" string when its config object has one, and otherwise the filter
     * name itself. It throws JSONException when jObj holds no object under filtre.
     */
    public static String formatFilterKey(String filtre, JSONObject jObj) throws JSONException {
        String filtreFormatted = filtre;
        JSONObject filterInfos =  jObj.getJSONObject(filtre);
        if(filterInfos.has("choix")){
            filtreFormatted = filterInfos.getString("choix");
        }
        return filtreFormatted;
    }

    /**
     * The one-argument form returns its input unchanged.
     */
    public static String formatFilterKey(String filtre){
        return filtre;
    }

    /**
     * Every menu item is visited. For an item whose "choix" equals choix, each key of its "target"
     * object overwrites slot 0 with the key and slot 1 with the value's string form, so the last
     * key visited on the last matching item wins. With no match both slots stay null.
     */
    public static String[] getTargetInfos(String filtre, String choix, JSONObject jObj) throws JSONException {
        String targetString = "";
        String targetKey = "";
        String[] targetArray = new String[2];

        JSONObject filterInfos =  jObj.getJSONObject(filtre);
        JSONArray menuArray = filterInfos.getJSONObject("menu").getJSONArray("menus");

        //Loop through menus array to find matching "choix" value
        for(int i = 0 ; i<menuArray.length(); i++){
            JSONObject menuItem = menuArray.getJSONObject(i);
            String menuItemChoix = menuItem.getString("choix");
            JSONObject filterTarget = menuItem.getJSONObject("target");
            Iterator<String> keysItr = filterTarget.keys();
            while(keysItr.hasNext())
            {
                // Loop through target obj to find target key
                String key = keysItr.next();
                if(choix.equals(menuItemChoix)) {
                    targetKey = key;
                    targetArray[0] = targetKey;
                    targetString = filterTarget.get(targetKey).toString(); // value of the key as a string
                    targetArray[1] = targetString;
                }
            }
        }
        return targetArray;
    }

    /**
     * choix plays no part here. It returns filtre when no menu item has any target key, and it
     * throws JSONException when an item lacks "choix" or "target".
     */
    public static String getTargetCategorie(String filtre,JSONObject jObj) throws JSONException {
        String ret_val = filtre;

        JSONObject filterInfos =  jObj.getJSONObject(filtre);
        JSONArray menuArray = filterInfos.getJSONObject("menu").getJSONArray("menus");

        // Keeps the last target key found in the menus array
        for(int i = 0 ; i<menuArray.length(); i++){
            JSONObject menuItem = menuArray.getJSONObject(i);
            menuItem.getString("choix");
            JSONObject filterTarget = menuItem.getJSONObject("target");

            Iterator<String> keysItr = filterTarget.keys();
            while(keysItr.hasNext())
            {
                ret_val = keysItr.next();
            }
        }
        return ret_val;
    }


    /**
     * Same search as getTargetInfos, but it returns only the value, and returns the four-letter
     * string "null", not a null reference, when nothing matches.
     */
    public static String getTargetValue(String filtre, String choix, JSONObject jObj) throws JSONException {
        String ret_val = "null";

        Log.d("getTargetValue ", "key : " + filtre + " choix : " + choix);
        JSONObject filterInfos =  jObj.getJSONObject(filtre);
        JSONArray menuArray = filterInfos.getJSONObject("menu").getJSONArray("menus");

        //Loop through menus array to find matching "choix" value
        for(int i = 0 ; i<menuArray.length(); i++){
            JSONObject menuItem = menuArray.getJSONObject(i);
            String menuItemChoix = menuItem.getString("choix");
            JSONObject filterTarget = menuItem.getJSONObject("target");
            Iterator<String> keysItr = filterTarget.keys();
            while(keysItr.hasNext())
            {
                // Loop through target obj to find target key
                String key = keysItr.next();
                if(choix.equals(menuItemChoix)) {
                    Log.d("getTargetValue_target ", "" + filterTarget);
                    ret_val = filterTarget.get(key).toString(); // value of the key
                }
            }
        }
        return ret_val;
    }

    /**
     * Shortens the three names listed to the codes on their right, so that a product's platform
     * compares with the short codes used as Plateforme choices; any other name passes through
     * unchanged.
     */
    private static String formatPlayStationString(String str){
        switch (str){
            case "PlayStation 2":
                return "PS2";
            case "PlayStation 3":
                return "PS3";
            case "PlayStation 4":
                return "PS4";
            default:
                return str;
        }
    }


    /**
     * Returns a new LinkedList of the products that pass fitsFilters, in input order; the input
     * list itself is left unchanged.
     */
    public static List<Produit> filterResults (List<Produit> produits, HashMap<String, List<String>> choixDesFiltres){
        List<Produit> listeProduitsFiltrees = new LinkedList<Produit>();

        for(Produit produit : produits){
            if(fitsFilters(produit, choixDesFiltres)) listeProduitsFiltrees.add(produit);
        }
        return listeProduitsFiltrees;
    }

    /**
     * Inside one filter, any of the chosen values may match; across filters, every known one must
     * pass. Keys with any other name leave ret as it was, so a map with only unknown keys rejects
     * every product, while an unknown key after a passing filter does not.
     */
    private static boolean fitsFilters(Produit produit, HashMap<String, List<String>> choixDesFiltres) {
        boolean ret = false;
        // A product must match every filter visited. With no
        // filters at all, every product is rejected.
        for(String filtreName : choixDesFiltres.keySet()){
            switch (filtreName){
                case  "Plateforme" :
                    ret = false;
                    List<String> platforms = choixDesFiltres.get(filtreName);
                    for(String s : platforms){
                        if (formatPlayStationString(produit.getPlateforme()).equals(s)) ret = true;
                    }
                    if (!ret) return false;
                    break;

                case  "Genre" :
                    ret = false;
                    List<String> genres = choixDesFiltres.get(filtreName);
                    for(String s : genres){
                        // A product without a genre never passes a Genre filter.
                        if (produit.getGenre()!= null && produit.getGenre().toString().equals(s)) ret = true;
                    }
                    if (!ret) return false;
                    break;

                case "Age minimum" :
                    ret = false;
                    List<String> pegis = choixDesFiltres.get(filtreName);
                    for(String s : pegis){
                        // The rating is compared with the chosen strings as text, so the choice
                        // must be spelled exactly as getRatingPegi() returns it.
                        if (produit.getRatingPegi().equals(s)) ret = true;
                    }
                    if (!ret) return false;
                    break;

                case "Neuf / Occasion" :
                    ret = false;
                    List<String> neufOccas = choixDesFiltres.get(filtreName);
                    for(String s : neufOccas){
                        // getNeuf() 1 matches the choice "NEUF" and 0 matches "OCCASION"; any
                        // other value matches neither.
                        if ((produit.getNeuf() == 1 && s.equals("NEUF")) || (produit.getNeuf() == 0 && s.equals("OCCASION"))) ret = true;
                    }
                    if (!ret) return false;
                    break;

                case "Type d'appareil" :
                    ret = false;
                    List<String> deviceTypes = choixDesFiltres.get(filtreName);
                    for(String s : deviceTypes){
                        // Each device-type choice is mapped to one platform string: "Smartphones"
                        // to "SmartPhone", "Tablettes" to "Tablette" and "iPods" to "iPod".
                        if(s.equals("Smartphones") && produit.getPlateforme().equals("SmartPhone")) ret = true;
                        else if (s.equals("Tablettes") && produit.getPlateforme().equals("Tablette")) ret = true;
                        else if (s.equals("iPods") && produit.getPlateforme().equals("iPod")) ret = true;
                    }
                    if (!ret) return false;
                    break;
            }
        }
        return ret;
    }

    /**
     * Expects the parser on the start tag of the root element, then reads its child elements until
     * nextTag reaches the root's end tag. Each Video child becomes one map.
     */
    public static List<HashMap<String,String>> parseVideos(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<HashMap<String,String>> resultList = new ArrayList<>();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("Video")) {
                HashMap<String, String> video = parseVideo(parser);
                resultList.add(video);
            }
        }
        return resultList;
    }

    /**
     * Reads the children of one Video element and keeps the text of Title, ImageUrl, ImageThumbUrl
     * and VideoGet under those same names. A child that is absent is simply not in the map.
     * nextText leaves the parser on the child's end tag, so the next nextTag reaches either the
     * next sibling or Video's own end tag, which ends the loop.
     */
    private static HashMap<String, String> parseVideo(XmlPullParser parser) throws IOException, XmlPullParserException {
        HashMap<String, String> videoMap = new HashMap<>();

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (parser.getName().equals("Title")) {
                videoMap.put("Title", parser.nextText());
            } else if (parser.getName().equals("ImageUrl")) {
                videoMap.put("ImageUrl", parser.nextText());
            } else if (parser.getName().equals("ImageThumbUrl")) {
                videoMap.put("ImageThumbUrl", parser.nextText());
            } else if (parser.getName().equals("VideoGet")) {
                videoMap.put("VideoGet", parser.nextText());
            } else if (parser.getName().equals("Platforms")) {
                // Skip the platform entries
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    // nextText consumes one entry's text and moves to its end tag; the extra
                    // nextTag runs only when the parser did not stop on an end tag.
                    parser.nextText();
                    if (parser.getEventType() != XmlPullParser.END_TAG) {
                        parser.nextTag();
                    }
                }
            } else {
                // Skip unknown tags
                parser.nextText();
                if (parser.getEventType() != XmlPullParser.END_TAG) {
                    parser.nextTag();
                }
            }
        }
        return videoMap;
    }

    /**
     * Returns the first product whose ref equals ref, or null when none does.
     */
    public static Produit getProduitByRef(String ref, List<Produit> produits){
        for(Produit produit : produits){
            if(produit.getRef().equals(ref)) return produit;
        }
        return null;
    }

    /**
     * Returns the first object in data whose "ref" equals ref, or null. An element that is not an
     * object, or has no "ref", is logged and skipped, so the search goes on.
     */
    public static JSONObject getProduitJSON(String ref, JSONArray data){
        for (int i = 0; i < data.length(); i++) {
            try {
                JSONObject dataObj = data.getJSONObject(i);
                if(dataObj.getString("ref").equals(ref)) return dataObj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static String getShopPref(Aldalio app, Context context){
        // An empty string here makes getPrefParams leave out the mag parameter.
        return (app.magasinPref != null) ? app.magasinPref.getId() : "";
    }

    /**
     * Joins the toString() of each non-null genre with commas, so two genres A and B give "A,B";
     * null entries add nothing.
     */
    static String getGenresPrefs(Aldalio app){
        StringBuilder genres = new StringBuilder();
        for (int i = 0; i < app.genresPref.size(); i++) {
            if (app.genresPref.get(i) != null) {
                genres.append(app.genresPref.get(i).toString());
                if (i < app.genresPref.size() - 1) genres.append(",");
            }
        }
        return genres.toString();
    }

    /**
     * Same joining as getGenresPrefs, applied to the console preferences.
     */
    static String getConsolesPrefs(Aldalio app){
        StringBuilder consoles = new StringBuilder();
        for (int i = 0; i < app.consolesPref.size(); i++) {
            if (app.consolesPref.get(i) != null) {
                consoles.append(app.consolesPref.get(i).toString());
                if (i < app.consolesPref.size() - 1) consoles.append(",");
            }
        }
        return consoles.toString();
    }

    /**
     * Adds only the preferences that are not empty. For example, shop "12", no genres and consoles
     * "X,Y" give "&mag=12&machines=X,Y".
     */
    public static String getPrefParams(Aldalio app, Context context) {
        String url = "";
        String shopPref = getShopPref(app, context);
        String genresPref = getGenresPrefs(app);
        String consolesPref = getConsolesPrefs(app);

        if(shopPref.length() > 0){
             url +=  "&mag="+shopPref;
        }

        if(genresPref.length() > 0){
            url +=  "&genres="+genresPref;
        }

        if(consolesPref.length() > 0){
            url +=  "&machines="+consolesPref;
        }

        return url;
    }

    /**
     * Sends only the preferences flagged as modified, and an unmodified one is sent as "". The
     * shop id goes out only when the shop is both modified and non-null. A modified genre or
     * console list that is empty is sent as the literal "null", which differs from the "" sent for
     * an unmodified one.
     */
    public static void storePrefs(final Aldalio application, Activity activity) {

        String mag = "";
        if (application.magasinsPrefModified && application.magasinPref != null) {
            mag = application.magasinPref.getId();
        }

        String genres = "";
        if (application.genresModified) {
            if (application.genresPref.size() == 0) {
                genres = "null";
            } else {
                for (int i = 0; i < application.genresPref.size(); i++) {
                    if (application.genresPref.get(i) != null) {
                        genres += application.genresPref.get(i).toString();
                        if (i < application.genresPref.size() - 1) genres += ",";
                    }
                }
            }
        }
        StringBuilder consoles = new StringBuilder();

        if (application.consolesModified) {
            if (application.consolesPref.size() == 0) {
                consoles = new StringBuilder("null");
            } else {
                for (int i = 0; i < application.consolesPref.size(); i++) {
                    if (application.consolesPref.get(i) != null) {
                        consoles.append(application.consolesPref.get(i).toString());
                        if (i < application.consolesPref.size() - 1) consoles.append(",");
                    }
                }
            }
        }

        UrlHelper.with(activity).setUsersPref(mag, genres, consoles.toString(), new UrlHelper.UrlHelperListener() {
            // Set by onFailure and read by onFinish of this same request, to decide whether the
            // modified flags can be cleared.
            private boolean failed = false;

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    JSONObject errorObj = result.getJSONObject("error");
                    AldalioHelper.isJsonValid(errorObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                failed = true;
            }

            @Override
            public void onFinish() {
                // The modified flags are cleared here after a successful request, so the next call
                // only sends changes made after this request.
                if (failed) return;
                application.magasinsPrefModified = false;
                application.genresModified = false;
                application.consolesModified = false;
            }
        });
    }

    /**
     * A negative value such as BRIGHTNESS_OVERRIDE_NONE (-1) means the window follows the system
     * brightness; otherwise the value lies from 0 to 1.
     */
    public static float getScreenBrightness(Window w) {
        WindowManager.LayoutParams layoutParams = w.getAttributes();
        return layoutParams.screenBrightness;
    }

    /**
     * The edited attributes only take effect once they are passed back through setAttributes. A
     * null f throws a NullPointerException when it is unboxed.
     */
    public static void setScreenBrightness(Float f, Window w) {
        WindowManager.LayoutParams layoutParams = w.getAttributes();
        layoutParams.screenBrightness = f;
        w.setAttributes(layoutParams);
    }

    /**
     * Returns the static location shared by every caller, or null before the first
     * setUserLocation.
     */
    public static Location getUserLocation() {
        Log.v("AldalioHelper", TraceHelper.getMethodName());
        return userLocation;
    }

    /**
     * Replaces the shared location; distances are only recomputed when
     * magasinListSetDistanceFromUser or getMagListByLocation is next called.
     */
    public static void setUserLocation(Location location) {
        Log.v("AldalioHelper", TraceHelper.getMethodName());
        AldalioHelper.userLocation = location;
    }

    /**
     * Asks for confirmation before logging out; the negative button only closes the dialog. The
     * context must be able to host a dialog, such as an Activity.
     */
    public static void showDialogLogout(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.compte_dialogTitle_disconnect);
        builder.setMessage(R.string.compte_dialogText_disconnect);
        builder.setPositiveButton(R.string.dialog_confirm_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Logs out as the account screens do: the web service's session when online, then
                // the account and its stored preferences.
                Aldalio app = (Aldalio) context.getApplicationContext();
                if (isOnline(context)) UrlHelper.with(context).disconnect(app.compteClientGet(), null);
                app.compteClientSet(null);
                // Clears every entry of the comptePrefs file, not only the account keys.
                context.getSharedPreferences("comptePrefs", Context.MODE_PRIVATE).edit().clear().apply();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Gives the same text as String.valueOf(b).
     */
    public static String boolToString(boolean b) {
        return b ? "true" : "false";
    }

    /**
     * Recomputes every shop's distance, sorts the application's list in place, then returns a
     * comma-separated list of ids, such as "3,7,12". It includes the shops closer than the
     * configured "distance" (30000 by default), plus the preferred shop at any distance. It
     * returns null when no shop qualifies or when anything throws, and returns null at once when
     * there is no location and the list is not empty.
     */
    public static String getMagListByLocation(String filtre, Location location, Application app) {
        if (location == null && ((Aldalio)app).magasins.size() > 0) {
            return null;
        }

        try {
            for (Magasin m : ((Aldalio)app).magasins) {
                float[] results = new float[1];
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), m.getLat(), m.getLng(), results);
                m.setDistance(results[0]);
            }
            // The sort puts the nearest shops first, so the returned ids are in order of distance.
            Collections.sort(((Aldalio)app).magasins);

            String filteredMagList = "";
            Log.d("nb_magasins_max : ", ""+AldalioHelper.getStockConfig(filtre, "nb_magasins_max"));
            for (Magasin m : ((Aldalio)app).magasins) {
                if(m.getDistance() < AldalioHelper.getStockConfig(filtre, "distance")) {
                    filteredMagList += m.getId() + ",";
                } else if(((Aldalio)app).magasinPref != null && ((Aldalio)app).magasinPref.getId().length() > 0) {
                    // The preferred shop is kept even when it is too far
                    if(m.getId().equals(((Aldalio)app).magasinPref.getId())) filteredMagList += m.getId() + ",";
                }
            }
            Log.d("magList : ", ""+filteredMagList);
            if (filteredMagList.length() != 0) {
                Log.d("magList : ", ""+filteredMagList);
                // Drops the trailing comma left by the loop, so "3,7," becomes "3,7".
                return filteredMagList.substring(0, filteredMagList.length() - 1);
            }else return null;

        } catch (Exception e) {
            Log.d("Exception",""+e);
            return null;
        }
    }

    public static boolean isInDevelopmentMode(){
        return false;
    }
}
