/*
 * Provides small helpers over the app's private internal storage: write a whole string to a named
 * file, read it back as text, and check that it exists. SearchManager uses all three for its
 * search history file. searchResult returns a fixed list in a random order.
 */
package fr.aldalio.app.controller.catalogue.search;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    public void saveInterne (Context context, String filename, String content) throws IOException{

        // MODE_PRIVATE replaces any existing content, and getBytes uses the platform default
        // charset, as readInterne does when decoding; the stream is closed even if the write
        // fails.
        FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            file.write(content.getBytes());
        } finally {
            file.close();
        }
    }

    /**
     * Reads the whole file one byte at a time and decodes it with the platform default charset.
     */
    public StringBuffer readInterne (Context context, String filename)
            throws IOException {

        FileInputStream input = context.openFileInput(filename);
        int data ;
        StringBuffer ret = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            while((data = input.read()) != -1){
                bytes.write(data);
            }
        } finally {
            input.close();
        }
        ret.append(new String(bytes.toByteArray()));

        return ret;
    }

    public boolean fileExists(Context context, String filename) {
        // getFileStreamPath resolves the name inside the app's files directory; a missing file
        // gives false instead of an exception.
        File file = context.getFileStreamPath(filename);
        if(file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * Each call builds a new list of the same three entries and shuffles it, so their order can
     * vary between calls.
     */
    public List<String> searchResult() {
        java.util.List<String> list = new ArrayList<>();
        list.add("Ville1");
        list.add("Ville2");
        list.add("Ville3");
        Collections.shuffle(list);
        return list;
    }
}
