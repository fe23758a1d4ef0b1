/*
 * Checks the shop list against the bundled data. This covers distance order with metre or
 * kilometre labels, the search filter, and the map. It also covers a shop's detail with its call,
 * directions, panorama and map, and the preferred shop's place in the list and its use as a
 * fallback location. The tests above the rules marker drive a launched Host. The tests below it
 * call AldalioHelper and LocationHelper directly, on shops parsed from R.raw.magasins or held by
 * the Aldalio application. setUp clears the helper's stored location before launch, so each test
 * sets its own fix or none.
 */
package fr.aldalio.app.shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevik.simplepanorama.view.SphericalView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.magasins.MagasinDetailActivity;
import fr.aldalio.app.controller.magasins.MagasinDetailMap;
import fr.aldalio.app.controller.magasins.MagasinDetailPanoramaActivity;
import fr.aldalio.app.controller.magasins.MagasinsMap;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.location.LocationHelper;
import fr.aldalio.app.host.Host;
import fr.aldalio.app.model.Magasin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** The shops list, search and map, a shop's details, the preferred shop. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
        AldalioHelper.setUserLocation(null);
        host = new Host().launch();
    }

    private ListView list() {
        return (ListView) host.find("lv_magasins_list");
    }

    private Intent lastExternal() {
        return host.external.get(host.external.size() - 1);
    }

    @Test
    public void shopsAreSortedByDistanceSearchedAndShownOnTheMap() {
        // The fix near Lyon is set before the shop screen opens and the permission is granted
        // there; the list then starts with the nearest shop, at 330 m.
        host.location(45.7640, 4.8570).menu("Magasins").permission(true);
        String texts = host.texts();
        assertEquals(6, list().getCount());
        assertTrue(texts, texts.startsWith("Lyon Part-Dieu\n69003 Lyon\n330 m\nMarseille Vieux-Port\n13001 Marseille\n"));
        assertTrue(texts, texts.indexOf("Marseille") < texts.indexOf("Toulouse") && texts.contains(" km"));

        // The filter narrows as text is typed: 13 leaves only the Marseille shop and zzz leaves
        // nothing.
        host.type("edt_magasins_list_search", "13");
        assertEquals(1, list().getCount());
        assertTrue(host.texts().contains("Marseille Vieux-Port"));
        host.type("edt_magasins_list_search", "zzz");
        assertEquals(0, list().getCount());

        host.menu("main_action_show_mag_map");
        host.current(MagasinsMap.class);
        assertEquals(6, host.map().getMarkers().size());
        // Tapping the marker and then its info window opens that shop's detail.
        host.tapMarker("Lyon Part-Dieu").tapInfoWindow("Lyon Part-Dieu");
        host.current(MagasinDetailActivity.class);
        assertTrue(host.texts().contains("17 rue du Docteur Bouchut"));
    }

    @Test
    public void shopDetailCallsGuidesAndShowsMapAndPanorama() {
        // Searching marseille leaves one row, which row 0 then opens.
        host.menu("Magasins").type("edt_magasins_list_search", "marseille").row("lv_magasins_list", 0);
        host.current(MagasinDetailActivity.class);
        String texts = host.texts();
        assertTrue(texts, texts.contains("25 quai des Belges\n13001 Marseille") && texts.contains("04 91 00 00 03")
                && texts.contains("Lundi - samedi") && texts.contains("Fermé le Vendredi 25 Décembre 2026"));

        host.tap("ll_magasin_detail_appeler");
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        // The shown number 04 91 00 00 03 is dialled in international form: the leading 0 is
        // dropped and +33 is put in front.
        assertEquals("tel:+33491000003", lastExternal().getDataString());
        host.tap("fab");
        // The geo URI repeats the shop's coordinates to six decimals, once as the centre and once
        // as the query.
        assertEquals("geo:43.295100,5.374400?q=43.295100,5.374400", lastExternal().getDataString());

        host.tap("Visite à 360°");
        assertNotNull(((SphericalView) host.current(MagasinDetailPanoramaActivity.class)
                .findViewById(R.id.spherical_view)).getPanorama());
        host.back().tap("Carte");
        host.current(MagasinDetailMap.class);
        assertEquals("Marseille Vieux-Port", host.map().getMarkers().get(0).getTitle());
        // up is the action bar's home item, which returns to the detail screen.
        host.menu("up");
        host.current(MagasinDetailActivity.class);
        assertTrue(host.texts().contains("25 quai des Belges"));
    }

    @Test
    public void preferredShopIsMarkedFirstAndTheFallbackLocation() {
        // With location off, the Lyon shop is opened and made preferred, then the search is
        // cleared to bring back the full list.
        host.locationOff().menu("Magasins").type("edt_magasins_list_search", "lyon").row("lv_magasins_list", 0);
        host.tap("ll_magasin_detail_fav").back().type("edt_magasins_list_search", "");
        // The preferred shop is held on the application as magasinPref; the list puts it first
        // with the fav icon, and the next row shows no icon.
        assertEquals("102", ((Aldalio) host.app()).magasinPref.getId());
        assertEquals("Lyon Part-Dieu", ((TextView) list().getChildAt(0).findViewById(R.id.tv_magasin_nom)).getText());
        ImageView fav = list().getChildAt(0).findViewById(R.id.iv_magasins_list_fav);
        assertTrue(fav.isShown() && fav.getDrawable() != null);
        assertTrue(!list().getChildAt(1).findViewById(R.id.iv_magasins_list_fav).isShown());

        // location off: the preferred shop is where the distances are counted from
        host.permission(true);
        assertEquals(45.761, AldalioHelper.getUserLocation().getLatitude(), 1e-6);
        assertTrue(host.texts(), host.texts().contains("Marseille Vieux-Port\n13001 Marseille\n277 km"));
    }

    // ---------------------------------------------------------------- rules

    private static List<Magasin> bundledShops() {
        List<Magasin> shops = new ArrayList<>();
        // The \A delimiter makes next() return the whole resource as one token.
        Scanner in = new Scanner(host().getResources().openRawResource(R.raw.magasins), "UTF-8").useDelimiter("\\A");
        AldalioHelper.getMagasinsFromString(shops, in.next());
        return shops;
    }

    private static android.app.Application host() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void shopsWithLatitudeZeroAreLeftOutAndTheFilterTakesPostcodesOrText() {
        List<Magasin> shops = bundledShops();
        assertEquals(6, shops.size());
        for (Magasin shop : shops) {
            assertTrue(shop.getNom(), shop.getLat() != 0);
        }
        // Digit queries match postcodes: 6 finds only 102, 75003 only 101, 99 none. REPUBLIQUE and
        // république both find 101, so case and the accent are ignored, and sainte-cath finds 105
        // from part of a name.
        assertEquals("[102]", ids(AldalioHelper.getMagasinByQuery(shops, "6")));
        assertEquals("[101]", ids(AldalioHelper.getMagasinByQuery(shops, "75003")));
        assertEquals("[]", ids(AldalioHelper.getMagasinByQuery(shops, "99")));
        assertEquals("[101]", ids(AldalioHelper.getMagasinByQuery(shops, "REPUBLIQUE")));
        assertEquals("[101]", ids(AldalioHelper.getMagasinByQuery(shops, "république")));
        assertEquals("[105]", ids(AldalioHelper.getMagasinByQuery(shops, "sainte-cath")));
        assertEquals("[]", ids(AldalioHelper.getMagasinByQuery(shops, "nantes")));
    }

    private static String ids(List<Magasin> shops) {
        List<String> ids = new ArrayList<>();
        for (Magasin shop : shops) {
            ids.add(shop.getId());
        }
        return ids.toString();
    }

    @Test
    public void distancesSortAndShowInMetresOrKilometresAndThePreferredShopLeads() {
        List<Magasin> shops = ((Aldalio) host.app()).magasins;
        // Distances are assigned by list position. After sorting, 437 shows as 440 m and 995 as
        // 1000 m, so metres are rounded to tens. 1499 shows as 1 km and 1500 as 2 km, so
        // kilometres are rounded half up.
        float[] distances = {1500, 995, 250000, 437, 1499, 600000};
        for (int i = 0; i < shops.size(); i++) {
            shops.get(i).setDistance(distances[i]);
        }
        // Collections.sort uses Magasin's natural order, which here sorts by distance, ascending.
        Collections.sort(shops);
        host.menu("Magasins");
        String texts = host.texts();
        assertTrue(texts, texts.matches("(?s)[^\\n]+\\n[^\\n]+\\n440 m\\n[^\\n]+\\n[^\\n]+\\n1000 m\\n"
                + "[^\\n]+\\n[^\\n]+\\n1 km\\n[^\\n]+\\n[^\\n]+\\n2 km\\n.*"));

        // After sorting, index 5 is the farthest shop, at 600000. Reordering moves it to the front
        // and shifts the others down in their order, so 437 becomes second and 250000 last.
        Magasin preferred = shops.get(5);
        AldalioHelper.reorderMagasinsList(preferred, shops);
        assertEquals(preferred, shops.get(0));
        assertTrue(shops.get(1).getDistance() == 437 && shops.get(5).getDistance() == 250000);
        // With every distance set to -1 and no preferred shop, the resulting order is checked
        // against a fixed list of ids.
        for (Magasin shop : shops) {
            shop.setDistance(-1);
        }
        AldalioHelper.reorderMagasinsList(null, shops);
        assertEquals("[103, 106, 105, 104, 102, 101]", ids(shops));
    }

    @Test
    public void thePreferredShopIsTheLocationWhenThereIsNoFix() {
        // A bare activity gives access to the Aldalio application without launching a Host.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Aldalio app = (Aldalio) activity.getApplication();
        // An empty Magasin as the preferred shop sets no location, so getUserLocation stays null.
        app.magasinPref = new Magasin();
        LocationHelper.setUserLocationByMagPref(activity);
        assertNull(AldalioHelper.getUserLocation());
        // A real shop's coordinates become the user location unchanged.
        app.magasinPref = app.magasins.get(0);
        LocationHelper.setUserLocationByMagPref(activity);
        Location location = AldalioHelper.getUserLocation();
        assertEquals(app.magasinPref.getLat(), location.getLatitude(), 1e-9);
        assertEquals(app.magasinPref.getLng(), location.getLongitude(), 1e-9);
    }
}
