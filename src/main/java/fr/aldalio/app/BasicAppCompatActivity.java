package fr.aldalio.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Common base of the app's AppCompat screens.
 */
public class BasicAppCompatActivity extends AppCompatActivity {
}
