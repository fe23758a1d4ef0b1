package fr.aldalio.app.controller.compte.megacarte;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.model.account.CompteMin;

/**
 * Loyalty card shown when the app cannot start: built from the CompteMin stored at the last
 * login, passed in "account". No number, points nor purse are stored, so only the card, holder
 * and QR code show.
 */
public class MegacarteOfflineActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_megacarte);

        setTitle(R.string.megacarte_screen_title);
        onCreateBackButton();

        CompteMin compte = (CompteMin) getIntent().getSerializableExtra("account");

        MegacarteActivity.showCard(this, compte.carte, compte.prenom, compte.nom, compte.qr);

        findViewById(R.id.tv_megacarte_numero).setVisibility(View.GONE);
        findViewById(R.id.tv_megacarte_points).setVisibility(View.GONE);
        findViewById(R.id.tv_megacarte_pme).setVisibility(View.GONE);
    }
}
