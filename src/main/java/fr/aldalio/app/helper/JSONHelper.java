/*
 * Null-tolerant accessors over org.json objects. Each getter first calls controlItem, which is
 * true only when the key exists and its value is not JSON null; otherwise the getter returns a
 * fallback instead of throwing. Fallbacks are null for strings, -1 for numbers, false for
 * booleans, or a caller-supplied value in the three-argument overloads. The Control methods expose
 * the same check for callers that branch before reading. Dates are read as strings and parsed with
 * the shared yyyy-MM-dd format or a given one.
 */
package fr.aldalio.app.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {

    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    /* ------------------------------------------------------------ */
    /* p string */
    /* ------------------------------------------------------------ */
    public static boolean stringControl(JSONObject json, String path) throws JSONException {
        return controlItem(json, path);
    }

    /**
     * A present value that is not a string is still returned as text by JSONObject.getString; for
     * example, the number 12 gives "12".
     */
    public static String getString(JSONObject json, String path) throws JSONException {
        if (controlItem(json, path)) {
            return json.getString(path);
        }
        return null;
    }

    /**
     * A null fallback becomes "", so this overload never returns null.
     */
    public static String getString(JSONObject json, String path, String valeurExeptionnelle) throws JSONException {
        if (controlItem(json, path)) {
            return json.getString(path);
        }
        if (valeurExeptionnelle == null) {
            return "";
        }
        return valeurExeptionnelle;
    }

    /* ------------------------------------------------------------ */
    /* p double */
    /* ------------------------------------------------------------ */
    public static double getDouble(JSONObject json, String path) throws JSONException {
        // A stored -1 and a missing key both give -1, so callers that must tell them apart call
        // doubleControl first. A present non-numeric value still makes getDouble throw
        // JSONException.
        if (controlItem(json, path)) {
            return json.getDouble(path);
        }
        return -1;
    }

    public static boolean doubleControl(JSONObject json, String path) throws JSONException {
        return controlItem(json, path);
    }

    /**
     * Missing keys and JSON null both give the caller's fallback, so any double can serve as the
     * "absent" marker.
     */
    public static double getDouble(JSONObject json, String path, double valeurExeptionnelle) throws JSONException {
        if (controlItem(json, path)) {
            if (json.isNull(path)) {
                return valeurExeptionnelle;
            } else {
                return json.getDouble(path);
            }
        }
        return valeurExeptionnelle;
    }

    /* ------------------------------------------------------------ */
    /* p int */
    /* ------------------------------------------------------------ */
    public static int getInt(JSONObject json, String path) throws JSONException {
        // getInt accepts numeric strings and truncates fractional numbers, so 3.9 gives 3; like
        // getDouble, a stored -1 cannot be told apart from absence without intControl.
        if (controlItem(json, path)) {
            return json.getInt(path);
        }
        return -1;
    }

    public static int getInt(JSONObject json, String path, int valueExeptionnelle) throws JSONException {
        if (controlItem(json, path)) {
            return json.getInt(path);
        }
        return valueExeptionnelle;
    }

    public static boolean intControl(JSONObject json, String path) throws JSONException {
        return controlItem(json, path);
    }

    /* ------------------------------------------------------------ */
    /* p boolean */
    /* ------------------------------------------------------------ */
    public static boolean getBoolean(JSONObject json, String path) throws JSONException {
        // getBoolean also accepts the strings "true" and "false" in any case; other values throw
        // JSONException, while a missing key gives false.
        if (controlItem(json, path)) {
            return json.getBoolean(path);
        }
        return false;
    }

    public static boolean booleanControl(JSONObject json, String path) throws JSONException {
        return controlItem(json, path);
    }

    /* ------------------------------------------------------------ */
    /* p date */
    /* ------------------------------------------------------------ */
    public static Date getDate(JSONObject json, String path) throws JSONException, ParseException {
        // An absent, null or empty value gives null. Text that the format cannot parse from its
        // start throws ParseException.
        String date = getString(json, path);

        if (date != null && date.length() > 0) {
            return SDF.parse(date);
        }

        return null;
    }

    /**
     * Same as the two-argument form but parses with the caller's format, so the format must match
     * the stored text.
     */
    public static Date getDate(JSONObject json, String path, SimpleDateFormat sdf) throws JSONException, ParseException {
        String date = getString(json, path);

        if (date != null && date.length() > 0) {
            return sdf.parse(date);
        }

        return null;
    }

    /* ------------------------------------------------------------ */
    /* it list */
    /* ------------------------------------------------------------ */
    public static List<String> getStringList(JSONArray json) throws JSONException {
        // JSON null entries are skipped, so the list can be shorter than the array; other values
        // are converted to text by optString.
        List<String> list = new LinkedList<String>();
        for (int i = 0; i < json.length(); i++) {
            if (!json.isNull(i)) {
                list.add(json.optString(i, ""));
            }
        }
        return list;
    }

    /**
     * has() alone would also accept keys explicitly set to JSON null, which is why isNull is
     * checked too.
     */
    public static boolean controlItem(JSONObject json, String path) {
        if (json.has(path) && !json.isNull(path)) {
            return true;
        }
        else return false;
    }

    /**
     * Builds a fixed sample with a nested object under "man" and returns its text; the empty
     * string is returned only if a put throws.
     */
    public static String printJSONCreationExemple() {
        try {
            JSONObject object = new JSONObject();

            JSONObject data = new JSONObject();
            data.put("name", "jean");
            data.put("username", "jean111");
            data.put("age", "111");

            object.put("man", data);

            return object.toString();
        } catch (JSONException e) {
            return "";
        }
    }

}
