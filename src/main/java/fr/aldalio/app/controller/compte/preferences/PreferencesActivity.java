/*
 * Edits preferences kept as public fields of the Aldalio application object, so each change lands
 * at once in that shared state. Console and genre rows are built from string arrays; a tap toggles
 * membership of the row's enum value in app.consolesPref or app.genresPref and sets the matching
 * modified flag. The shop comes back from the picker, and the switches write the notification
 * flags. onPause always calls storePrefs(this), and calls storePrefs(app, this) only when one of
 * the three modified flags is set.
 */
package fr.aldalio.app.controller.compte.preferences;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.ProduitDetailResaMagPickerActivity;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.model.Magasin;
import fr.aldalio.app.model.product.Produit;

import java.util.List;

/**
 * The user's preferences held by the Aldalio application: favourite shop, consoles, genres and
 * notification flags. They are written to the account data files when the screen is left, and
 * the changed shop/consoles/genres are sent to the server.
 */
public class PreferencesActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    // The shop picker answers with result code 12 and the shop in "ResaMag".
    private static final int REQUEST_MAGASIN = 12;

    /**
     * Cached in onCreate; every handler reads and writes its fields.
     */
    private Aldalio app;
    /**
     * Kept as fields so the master switch can enable or disable the other three.
     */
    private Switch swNotif, swSon, swVibreur, swLed;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        setTitle(R.string.prefs_title);
        onCreateBackButton();

        app = (Aldalio) getApplication();

        findViewById(R.id.tv_prefs_magasin).setOnClickListener(this);
        setMagasinText();

        LinearLayout llConsoles = (LinearLayout) findViewById(R.id.ll_prefs_consoles);
        for (String label : getResources().getStringArray(R.array.consoles)) {
            // Each row's value is the enum converted from its label, and it also becomes the row's
            // tag for onClick.
            addRow(llConsoles, label, Produit.Console.toConsole(label));
        }
        LinearLayout llGenres = (LinearLayout) findViewById(R.id.ll_prefs_genres);
        for (String label : getResources().getStringArray(R.array.genres)) {
            addRow(llGenres, label, Produit.Genre.toGenre(label));
        }

        swNotif = (Switch) findViewById(R.id.sw_prefs_notif);
        swSon = (Switch) findViewById(R.id.sw_prefs_son);
        swVibreur = (Switch) findViewById(R.id.sw_prefs_vibreur);
        swLed = (Switch) findViewById(R.id.sw_prefs_led);
        // States are set before the listeners are attached, so these setChecked calls do not
        // trigger onCheckedChanged.
        swNotif.setChecked(app.isNotificationAllowed);
        swSon.setChecked(app.isSoundAllowed);
        swVibreur.setChecked(app.isVibrateAllowed);
        swLed.setChecked(app.isLedAllowed);
        swNotif.setOnCheckedChangeListener(this);
        swSon.setOnCheckedChangeListener(this);
        swVibreur.setOnCheckedChangeListener(this);
        swLed.setOnCheckedChangeListener(this);
        setSubSwitchesEnabled();
    }

    /**
     * Runs on every pause, including when the shop picker opens over this screen, so the data
     * files are written then too.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AldalioHelper.storePrefs(this);
        if (app.magasinsPrefModified || app.consolesModified || app.genresModified) {
            AldalioHelper.storePrefs(app, this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_prefs_magasin) {
            Intent intent = new Intent(this, ProduitDetailResaMagPickerActivity.class);
            // The current shop is passed to the picker only when it has a non-empty id.
            if (app.magasinPref != null && app.magasinPref.getId() != null && app.magasinPref.getId().length() > 0) {
                intent.putExtra("ResaMag", app.magasinPref);
            }
            startActivityForResult(intent, REQUEST_MAGASIN);
            return;
        }

        // Console or genre row: its tag is the enum value it stands for.
        Object value = v.getTag();
        // A Console tag selects consolesPref; any other tag is treated as a genre.
        List list = value instanceof Produit.Console ? app.consolesPref : app.genresPref;
        // A second tap on a row undoes the first.
        if (list.contains(value)) {
            list.remove(value);
        } else {
            list.add(value);
        }
        if (value instanceof Produit.Console) {
            app.consolesModified = true;
        } else {
            app.genresModified = true;
        }
        setRowIcon(v, list.contains(value));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_MAGASIN && resultCode == 12 && data != null) {
            Magasin magasin = (Magasin) data.getSerializableExtra("ResaMag");
            // Picking the shop already chosen (by equals) changes nothing, so no flag is set and
            // onPause sends nothing for it.
            if (magasin != null && !magasin.equals(app.magasinPref)) {
                app.magasinPref = magasin;
                app.magasinsPrefModified = true;
                // Reorders the application's shop list around the new favourite.
                AldalioHelper.reorderMagasinsList(app.magasinPref, app.magasins);
                setMagasinText();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the master switch refreshes the enabled state. The other three keep their own flags
        // even while disabled.
        switch (buttonView.getId()) {
            case R.id.sw_prefs_notif:
                app.isNotificationAllowed = isChecked;
                setSubSwitchesEnabled();
                break;
            case R.id.sw_prefs_son:
                app.isSoundAllowed = isChecked;
                break;
            case R.id.sw_prefs_vibreur:
                app.isVibrateAllowed = isChecked;
                break;
            case R.id.sw_prefs_led:
                app.isLedAllowed = isChecked;
                break;
        }
    }

    private void setSubSwitchesEnabled() {
        swSon.setEnabled(app.isNotificationAllowed);
        swVibreur.setEnabled(app.isNotificationAllowed);
        swLed.setEnabled(app.isNotificationAllowed);
    }

    private void setMagasinText() {
        TextView tv = (TextView) findViewById(R.id.tv_prefs_magasin);
        // A missing shop, or one with no id, shows the "none" text.
        if (app.magasinPref != null && app.magasinPref.getId() != null && app.magasinPref.getId().length() > 0) {
            tv.setText(app.magasinPref.getNom());
        } else {
            tv.setText(R.string.prefs_magasin_none);
        }
    }

    /**
     * The icon is set from current membership, so rows open showing the saved choices.
     */
    private void addRow(LinearLayout parent, String label, Object value) {
        View row = LayoutInflater.from(this).inflate(R.layout.list_item_pref, parent, false);
        ((TextView) row.findViewById(R.id.tv_prefs_item)).setText(label);
        List list = value instanceof Produit.Console ? app.consolesPref : app.genresPref;
        setRowIcon(row, list.contains(value));
        row.setTag(value);
        row.setOnClickListener(this);
        parent.addView(row);
    }

    private void setRowIcon(View row, boolean selected) {
        ((ImageView) row.findViewById(R.id.iv_prefs_item)).setImageResource(selected ? R.drawable.ic_prefs_item_sel : R.drawable.ic_prefs_item);
    }
}
