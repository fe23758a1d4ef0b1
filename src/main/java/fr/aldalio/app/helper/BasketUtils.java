/*
 * Static helpers for basket screens: dp-to-pixel conversion, measuring a CustomListView's full
 * content height so it can be shown without scrolling, and decimal rounding. Instance methods read
 * and write small private text files in the app's internal storage.
 */
package fr.aldalio.app.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import fr.aldalio.app.controller.panier.produits.view.CustomListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class BasketUtils {

    /**
     * Converts density-independent pixels to pixels, rounding to nearest; for example, density
     * 2.625 and 10 dp give 26.25 + 0.5 = 26.75, which truncates to 26.
     */
    public static int getDp(Context context, int valueInDp) {
        float scale = context.getResources().getDisplayMetrics().density;

        return (int) (valueInDp * scale + 0.5f);
    }

    /**
     * Inflates and measures every adapter row, then sets the list's height to the total and
     * returns it. The adapter must already be set, and the list must have been measured, because
     * each row is measured at exactly the list's measured width.
     */
    public static int getListViewSize(CustomListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        // measure every item to get the total height
        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(myListView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        for (int size = 0; size < myListAdapter.getCount(); size++) {
            View listItem = myListAdapter.getView(size, null, myListView);
            // An UNSPECIFIED height lets each row report its natural height rather than one
            // limited by the list.
            listItem.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        // apply the total height, dividers included, to the list view
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // Dividers sit only between rows, hence count - 1. For example, 3 rows of 100 px with a 2
        // px divider give 300 + 2 * 2 = 304. Math.max keeps an empty adapter at 0 instead of a
        // negative height.
        params.height = totalHeight + (myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        myListView.requestLayout();

        return params.height;
    }

    /**
     * Computes the same total as getListViewSize, summed row heights plus count - 1 dividers, but
     * only returns it and leaves the list's layout params untouched.
     */
    public static int getListViewWidth(CustomListView myListView) {

        ListAdapter myListAdapter = myListView.getAdapter();
        int totalWidth = 0;

        ListAdapter listAdapter = myListView.getAdapter();

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(myListView.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
        for (int size = 0; size < listAdapter.getCount(); size++) {
            View listItem = listAdapter.getView(size, null, myListView);
            listItem.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalWidth += listItem.getMeasuredHeight();
        }

        int totalDividersHeight = myListView.getDividerHeight() * Math.max(0, myListAdapter.getCount() - 1);
        totalWidth += totalDividersHeight;
        return totalWidth;
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then scales back; for example,
     * round(1.236, 2) gives 123.6, then 124, then 1.24. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);

        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * MODE_PRIVATE replaces any existing content of the file, and the finally block closes the
     * stream even when write fails. getBytes uses the platform default charset.
     */
    void saveInterne(Context context, String fichier, String enregistrement) throws IOException {
        FileOutputStream fichierSortie = context.openFileOutput(fichier, Context.MODE_PRIVATE);
        try {
            fichierSortie.write(enregistrement.getBytes());
        } finally {
            fichierSortie.close();
        }
    }

    /**
     * Reads the whole file one char at a time with the default charset; closing the reader also
     * closes the underlying stream. A missing file makes openFileInput throw
     * FileNotFoundException.
     */
    StringBuffer readInterne(Context context, String fichier) throws IOException {
        FileInputStream fichierEntree = context.openFileInput(fichier);
        InputStreamReader lecteur = new InputStreamReader(fichierEntree);

        StringBuffer sb = new StringBuffer();
        int car;

        try {
            while ((car = lecteur.read()) != -1) {
                sb.append((char) car);
            }
        } finally {
            lecteur.close();
        }


        return sb;
    }

    boolean fileExists(Context context, String filename) {
        File file = context.getFileStreamPath(filename);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Returns false both when the file is absent and when Context.deleteFile fails.
     */
    public boolean deleteFile(Context context, String filename) {
        if (fileExists(context, filename)) {
            return context.deleteFile(filename);
        }
        return false;
    }
}
