/*
 * Its result mirrors the chosen login screen's. Each choice is started for a result under one
 * request code, and only RESULT_OK from it is passed back before this screen finishes. A cancelled
 * login leaves this screen open for another try.
 */
package fr.aldalio.app.controller.compte.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.login.mode.LoginEmailPasswordActivity;
import fr.aldalio.app.controller.compte.login.mode.LoginMegacarteActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;

/**
 * Login entry started for a result (from the basket): offers the two ways to log in and passes
 * RESULT_OK back once one of them has logged the user in.
 */
public class LoginChoiceActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener {

    /**
     * Both login screens share this code, since the result handling does not need to tell them
     * apart.
     */
    private static final int REQUEST_FOR_LOGIN = 1;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_choice);

        setTitle(R.string.login_choice_title);
        onCreateBackButton();

        findViewById(R.id.tv_login_choice_email).setOnClickListener(this);
        findViewById(R.id.tv_login_choice_megacarte).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_choice_email:
                startActivityForResult(new Intent(this, LoginEmailPasswordActivity.class), REQUEST_FOR_LOGIN);
                break;
            case R.id.tv_login_choice_megacarte:
                startActivityForResult(new Intent(this, LoginMegacarteActivity.class), REQUEST_FOR_LOGIN);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result is ignored, so the user stays on the choice.
        if (requestCode == REQUEST_FOR_LOGIN && resultCode == RESULT_OK) {
            // An empty intent: only RESULT_OK itself carries meaning.
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
