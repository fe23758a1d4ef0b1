package fr.aldalio.app.controller.catalogue.search;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One past catalogue search: its date and its text.
 */
public class Search {

    private Date date;
    private String search;

    public Search(Date date, String search) {
        this.date = date;
        this.search = search;
    }

    public String getSearch() {
        return search;
    }

    /**
     * The JSON entry SearchManager saves and reads back: {"date":…,"search":…}, both values
     * URL-encoded in UTF-8, the date written with sdf.
     */
    public String toString(SimpleDateFormat sdf) {
        try {
            return "{\"date\":\"" + URLEncoder.encode(sdf.format(date), "UTF-8")
                    + "\",\"search\":\"" + URLEncoder.encode(search, "UTF-8") + "\"}";
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
