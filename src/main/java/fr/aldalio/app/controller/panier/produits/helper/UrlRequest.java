/*
 * Fetches a URL on a background thread and, once the task ends, tells the BasketLoader that the
 * basket has loaded. doInBackground reads the body as ISO-8859-1 lines joined without separators.
 * onPostExecute ignores that body and only calls the loader, so setBasketLoader must run before
 * the task finishes or no callback happens. The private helpers perform a GET that accepts only
 * status 200, read a stream as UTF-8 text, and download and decode a bitmap.
 */
package fr.aldalio.app.controller.panier.produits.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ListView;

import fr.aldalio.app.controller.panier.produits.controllers.ProductInBasketAdapter;
import fr.aldalio.app.helper.BasketManager;
import fr.aldalio.app.model.basket.BasketLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UrlRequest extends AsyncTask<String, Void, String> {

    private String url;
    private Activity activity;
    private BasketManager bm;
    /**
     * Null means no one is notified when the request ends.
     */
    BasketLoader basketLoader;

    private ListView pibListView;

    private ProductInBasketAdapter adapter;

    public void setBasketLoader(BasketLoader basketLoader) {
        this.basketLoader = basketLoader;
    }

    public UrlRequest(BasketManager bm) {
        this.bm = bm;
    }

    //instance request
    protected String doInBackground(String... params) {
        // Only the first parameter is used; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException.
        url = params[0];
        StringBuilder stringBuilder = new StringBuilder();
        HttpURLConnection urlConnection = null;

        try {

            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            // readLine drops line endings, so a body of a, newline, b comes back as ab.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            // Any failure is swallowed and the task returns whatever was read so far, which may be
            // an empty string.
            e.printStackTrace();

        } finally {
            // Runs on success and failure alike, so the connection is always released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return stringBuilder.toString();
    }

    //call load basket at end
    protected void onPostExecute(String response) {
        // Runs on the UI thread after doInBackground, so the loader callback can touch views.
        if (basketLoader != null)
            basketLoader.onFinishedLoadBasketManger();
    }

    // charge le contenu d'un flux HTTP dans la mémoire afin de la retourner sous forme de chaîne
    private String LoadContent(String a_url) {
        // Stays empty when the connection fails, the status is not 200 or reading throws.
        String chaine = "";
        InputStream in = null;

        try {
            in = OpenHttpConnection(a_url);
            if (in != null)
                chaine = getStringFromInputStream(in);
        } catch (IOException e) {
        }
        return chaine;
    }

    // charge le contenu d'un flux HTTP en utilisant HttpURLConnection afin de le retourner
    private InputStream OpenHttpConnection(String urlString) throws IOException {

        // Stays null unless the server answers 200.
        InputStream in = null;
        int response;

        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        try {
            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setRequestMethod("GET");
            httpConn.connect();
            // getResponseCode blocks until the status line arrives; any exception leaves in null.
            response = httpConn.getResponseCode();
            // Only HTTP_OK yields a stream; a 404 or 500 returns null and LoadContent then returns
            // an empty string.
            if (response == HttpURLConnection.HTTP_OK) {
                in = httpConn.getInputStream();
            }
        } catch (Exception ex) {
        }
        return in;
    }


    // convertit une entrée de type InputStream en une chaîne
    private static String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        String line;
        try {

            // Reads as UTF-8, whereas doInBackground decodes its response as ISO-8859-1.
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the wrapped stream, so the caller must not read from
            // it afterwards.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();

    }

    //get dowloadBitmap by url
    private Bitmap downloadBitmap(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            int statusCode = urlConnection.getResponseCode();
            // Any status other than 200 gives null, so no error page is handed to the decoder.
            if (statusCode != 200) {
                return null;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream != null) {
                // decodeStream returns null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (Exception e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        } finally {
            // The finally block runs even after the return above, so the connection is dropped
            // once decoding has finished.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return null;
    }
}
