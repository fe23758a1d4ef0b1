package fr.aldalio.app;

import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's support FragmentActivity screens.
 */
public class BasicFragmentActivity extends FragmentActivity {
}
