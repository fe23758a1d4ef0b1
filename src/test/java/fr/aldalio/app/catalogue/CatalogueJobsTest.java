/*
 * Tests catalogue browsing and search in Robolectric against the test server: the catalogue menu
 * path to a result list, paging by scrolling, sorting, filters, the filter screen's returned URL,
 * and the keyword search with its delay and its history file. Each test calls launch for a new
 * Host after setUp makes sure the server runs; nothing here changes server data, so no restore is
 * needed. text and rows read views by id, searchView finds the search widget from its text field,
 * and history points at the saved-search file in the app's files directory.
 */
package fr.aldalio.app.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.widget.ListView;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.TestServer;
import fr.aldalio.app.controller.catalogue.CatalogueFiltreActivity;
import fr.aldalio.app.controller.catalogue.CatalogueSearchResultActivity;
import fr.aldalio.app.controller.catalogue.ProduitDetailActivity;
import fr.aldalio.app.controller.catalogue.search.Search;
import fr.aldalio.app.controller.catalogue.search.SearchManager;
import fr.aldalio.app.controller.catalogue.search.SearchManagerActivity;
import fr.aldalio.app.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** The catalogue menu, the result list (paging, sort, filters) and the keyword search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        TestServer.ensureStarted();
    }

    private void launch() {
        host = new Host().launch();
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private int rows(String list) {
        return ((ListView) host.find(list)).getCount();
    }

    private SearchView searchView() {
        Object view = host.find("search_src_text");
        // Climbs from the query text field through its parents until it reaches the SearchView
        // that holds it.
        while (!(view instanceof SearchView)) {
            view = ((android.view.View) view).getParent();
        }
        return (SearchView) view;
    }

    private File history() {
        // The search history is kept as JSON in the app's private files directory.
        return new File(host.app().getFilesDir(), "old-searchs.json");
    }

    @Test
    public void catalogueLeafOpensItsResultsWithTargetAndNearbyShops() {
        // Grants location permission and sets a position, which the result URL reflects through
        // its shop list parameter.
        host = new Host().grantAll(Manifest.permission.ACCESS_FINE_LOCATION).location(48.8661, 2.3636);
        launch();
        host.menu("Catalogue").tap("PS4").tap("Tous les jeux PS4");
        CatalogueSearchResultActivity results = host.current(CatalogueSearchResultActivity.class);
        String url = results.getIntent().getStringExtra("urlUsed");
        // The URL used for the list carries the console, the category and the nearby shop list.
        assertTrue(url, url.contains("machine=ps4") && url.contains("categorie=jeux") && url.contains("maglist=101"));
        assertEquals("Tous les jeux PS4", results.getTitle().toString());
        assertEquals("3 résultats", text("tv_produit_search_result_nb"));
        String texts = host.texts();
        assertTrue(texts, texts.contains("Aventures Boréales") && texts.contains("Steelbook offert")
                && texts.contains("Disponible en magasin") && texts.contains("Sortie le 05/10/2026"));
    }

    @Test
    public void resultsPageSortFilterAndOpenTheProduct() {
        launch();
        host.menu("Catalogue").tap("PC").tap("Tous les jeux PC");
        assertEquals("22 résultats", text("tv_produit_search_result_nb"));
        // The first page holds 20 of the 22 results; scrolling to row 19, the last one, loads the
        // other 2.
        assertEquals(20, rows("lv_produit_search_result"));
        host.scroll("lv_produit_search_result", 19);
        assertEquals(22, rows("lv_produit_search_result"));

        host.tap("tv_produit_search_result_filtre").tap("Genres").tap("Plate-forme").tap("Appliquer");
        // "21/22" means 21 results match the filter out of 22 in total.
        assertEquals("21/22 résultats", text("tv_produit_search_result_nb"));
        host.tap("tv_produit_search_result_tri").tap("Prix décroissant");
        assertEquals("21/22 résultats", text("tv_produit_search_result_nb"));
        // Changing the sort reloads from the first page of 20 while the filter stays on.
        assertEquals(20, rows("lv_produit_search_result"));
        // With price descending, vol. 21 is the first title shown.
        assertEquals("Collection Arcade vol. 21", text("title"));

        host.row("lv_produit_search_result", 0);
        assertEquals("Collection Arcade vol. 21", ((TextView) host.current(ProduitDetailActivity.class)
                .findViewById(R.id.tv_prod_detail_titre)).getText().toString());
        host.back();
        // Coming back from the product keeps the filtered count.
        assertEquals("21/22 résultats", text("tv_produit_search_result_nb"));
    }

    @Test
    public void filterScreenAddsTheChosenValuesToTheQuery() {
        launch();
        host.menu("Catalogue").tap("PS4").tap("Tous les jeux PS4").tap("tv_produit_search_result_filtre");
        Activity filters = host.current(CatalogueFiltreActivity.class);
        // FPS is tapped twice, so it ends up unselected; only sport and occasion go into the
        // query.
        host.tap("Genres").tap("Sport").tap("FPS").tap("État").tap("Occasion").tap("FPS").tap("Appliquer");
        // The filter screen ends with result code 42 and the new URL in its result intent.
        assertEquals(42, shadowOf(filters).getResultCode());
        String url = shadowOf(filters).getResultIntent().getStringExtra("filteredUrl");
        String used = host.current(CatalogueSearchResultActivity.class).getIntent().getStringExtra("urlUsed");
        // The filtered URL is the list's URL with each chosen value appended, genre first, then
        // etat.
        assertEquals(used + "&genre=sport&etat=occasion", url);
    }

    @Test
    public void keywordSearchListsPagesAndOpensTheProduct() {
        launch();
        // Waiting 600 ms goes past the 500 ms pause the search waits for before it queries.
        host.menu("main_action_search").type("search_src_text", "arcade").waitFor(600);
        host.current(SearchManagerActivity.class);
        assertEquals(20, rows("resultsearchlistview"));
        host.scroll("resultsearchlistview", 19);
        // Scrolling to the last of the first 20 rows loads one more, giving 21.
        assertEquals(21, rows("resultsearchlistview"));
        host.row("resultsearchlistview", 0);
        assertEquals("Collection Arcade vol. 1", ((TextView) host.current(ProduitDetailActivity.class)
                .findViewById(R.id.tv_prod_detail_titre)).getText().toString());
    }

    @Test
    public void searchWaitsForThreeCharactersAndAPauseThenKeepsItsHistory() throws Exception {
        launch();
        host.menu("main_action_search");
        SearchView field = searchView();
        field.setQuery("ab", false);
        host.waitFor(600);
        // Two characters are too few: after the pause no result list is shown and no history file
        // is written.
        assertFalse(host.current().findViewById(R.id.resultsearchlistview).isShown());
        assertFalse(history().exists());

        // a query changed within 500 ms replaces the pending one: only "football" reaches the server
        field.setQuery("aventures", false);
        // Only 400 ms pass, less than the 500 ms pause, so "aventures" is replaced before it is
        // sent.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        field.setQuery("football", false);
        host.waitFor(600);
        assertEquals(3, rows("resultsearchlistview"));
        String saved = new String(Files.readAllBytes(history().toPath()), StandardCharsets.UTF_8);
        // The file holds a searchs array of date and search pairs; only "football" was saved.
        assertTrue(saved, saved.startsWith("{\"searchs\":[{\"date\":\"") && saved.endsWith("\"search\":\"football\"}]}"));

        // the history is read back (newest first, no repeats) and offered again on the next visit
        SearchManager manager = new SearchManager(host.app(), null);
        manager.addElement(new Search(new Date(), "zelda"));
        manager.addElement(new Search(new Date(), "football"));
        assertEquals(2, new SearchManager(host.app(), null).getSearchs().size());
        assertEquals("football", new SearchManager(host.app(), null).getSearchs().get(0).getSearch());
        host.back().menu("main_action_search");
        assertEquals(2, rows("oldsearchlistview"));
        // Row 1 of the history is "zelda", and choosing it fills the search field with that query.
        host.row("oldsearchlistview", 1);
        assertEquals("zelda", (searchView()).getQuery().toString());
    }

    @Test
    public void searchConsoleFilterAndSortChangeTheResults() {
        launch();
        host.menu("main_action_search").type("search_src_text", "aventures").waitFor(600);
        assertEquals(4, rows("resultsearchlistview"));
        host.tap("fl_result_filter").tap("Consoles").tap("PS4").tap("Appliquer");
        // Keeping only PS4 drops the results from 4 to 3.
        assertEquals(3, rows("resultsearchlistview"));
        host.tap("tv_produit_search_result_tri").tap("Prix croissant");
        assertEquals(3, rows("resultsearchlistview"));
        // Price ascending puts the pack first among the three.
        assertEquals("Aventures Boréales - Pack Légendes", text("title"));
    }
}
