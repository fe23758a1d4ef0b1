/*
 * Small string utilities for capitalizing words and for building pipe-separated key and value
 * text.
 */
package fr.aldalio.app.helper;

public class StringHelper {

    public static String capitalizeWords(String str)
    {
        // Splitting on single spaces leaves empty pieces where spaces repeat; they are skipped, so
        // "a  B" gives "A B".
        String words[]=str.toLowerCase().split(" ");
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<words.length; i++)
        {
            String word = words[i];
            if(i>0 && word.length()>0)
            {
                sb.append(" ");
            }
            if(word.length()>0) {
                word =  word.length() == 1 ? word.toUpperCase(): word.substring(0,1).toUpperCase() +
                        word.substring(1);
                sb.append(word);
            }
        }
        return sb.toString();
    }

    static void tagToConcat(StringBuilder buf, String key,String value){
        // Appends |key|value, e.g. key a with value 1 adds |a|1.
        buf.append("|");
        buf.append(key);
        buf.append("|");
        buf.append(value);
    }

}
