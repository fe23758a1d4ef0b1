package fr.aldalio.app.helper;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import fr.aldalio.app.BasicAppCompatActivity;

/**
 * Base of the screens below the top of the hierarchy: the action bar's up arrow leads back,
 * as the back key does, unless a subclass handles android.R.id.home itself.
 */
public class BasicAppCompatActivityNotOnTopHierarchyActivity extends BasicAppCompatActivity {

    /** Shows the up arrow in the action bar. */
    public void onCreateBackButton() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public void hideKeyboard() {
        AldalioHelperKT.Companion.hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
