/*
 * Offers the same two login choices as LoginChoiceActivity, from the same layout, but as a
 * fragment inside the main screen. Each login screen is started from the fragment, so its result
 * returns to this fragment's onActivityResult. On RESULT_OK, the hosting main activity rebuilds
 * its account fragment and switches to it.
 */
package fr.aldalio.app.controller.compte.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.MainActivityKT;
import fr.aldalio.app.controller.compte.login.mode.LoginEmailPasswordActivity;
import fr.aldalio.app.controller.compte.login.mode.LoginMegacarteActivity;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.TraceHelper;

/**
 * Account tab while nobody is logged in: the two ways to log in. After a successful login the
 * tab is rebuilt with the account screen.
 */
public class LoginHomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Local to this fragment; both login screens share it.
     */
    private static final int REQUEST_FOR_LOGIN = 1;

    public static LoginHomeFragment newInstance() {
        return new LoginHomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        // Reuses the login choice layout, with no title or back button handling of its own.
        View view = inflater.inflate(R.layout.activity_login_choice, container, false);

        view.findViewById(R.id.tv_login_choice_email).setOnClickListener(this);
        view.findViewById(R.id.tv_login_choice_megacarte).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login_choice_email:
                // Started through the fragment rather than its activity, so the result is
                // delivered back here.
                startActivityForResult(new Intent(getActivity(), LoginEmailPasswordActivity.class), REQUEST_FOR_LOGIN);
                break;
            case R.id.tv_login_choice_megacarte:
                startActivityForResult(new Intent(getActivity(), LoginMegacarteActivity.class), REQUEST_FOR_LOGIN);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

        // Acts only when hosted by MainActivityKT. A cancel, another host, or a detached fragment
        // whose activity is null leaves the tab as it is.
        if (requestCode == REQUEST_FOR_LOGIN && resultCode == Activity.RESULT_OK && getActivity() instanceof MainActivityKT) {
            ((MainActivityKT) getActivity()).refreshCompteFragment();
            ((MainActivityKT) getActivity()).showAccountFragmentAfterLoginOrDisconnect();
        }
    }
}
