package fr.aldalio.app;

/**
 * Settings of the app's web service: its base URL, the catalogue URL, the AES key shared with the
 * web service (stubs/server/data/ws/config.json holds the same key), the stock colours and the
 * names of the account data files.
 */
public class AldalioDatas {

    public static final String URL_BASE = "https://ws.shop.example/remote/";

    // Every web-service call goes to one script; "service" names the call.
    public static final String URL_WS = URL_BASE + "ws.php?service=";

    // Callers append "&..." to it.
    public static String getCatalogue = URL_WS + "catalogue";

    // Hex AES-128 key of MCrypt, shared with the web service.
    public static final String CRYPT_KEY = "37d7b147c870781deb6e8935038c4656";

    public static final int stocksGreen = 0xFF2E9B3A;
    public static final int stocksOrange = 0xFFF08A00;
    public static final int stocksRed = 0xFFD32F2F;

    // One file per stored preference, in the account data directory. The names must match the ones
    // AldalioHelper.storeDataInFile and loadData test.
    public static String[] getFileList() {
        return new String[]{"consolesPref", " genrePref", "magasinPref", "notifsPref", "wishList"};
    }
}
