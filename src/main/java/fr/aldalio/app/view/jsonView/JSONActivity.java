/*
 * Loads a JSON page from the URL given in EXTRA_URL and builds its content into a vertical
 * container. JSONLoadTask runs on the thread pool and hands the parsed object to showPage, which
 * hides the spinner, sets the title and appends one view per element, in array order. A null page,
 * or one without an elements array, brings a loading-failed toast instead; a cancelled load only
 * hides the spinner.
 */
package fr.aldalio.app.view.jsonView;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.JSONLoadTask;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.jsonView.JSONElementModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page described by the JSON document at EXTRA_URL: {"title": str, "elements": [element]},
 * each element built by JSONElementModel and shown one under the other. An element of unknown
 * type is left out.
 */
public class JSONActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    public static final String EXTRA_URL = "EXTRA_URL";
    private static final String VIEW_TITLE = "title";
    private static final String ELEMENTS = "elements";

    private LinearLayout container;
    private View progress;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
        setContentView(R.layout.activity_json);

        setTitle("");
        onCreateBackButton();

        container = (LinearLayout) findViewById(R.id.ll_json_elements);
        progress = findViewById(R.id.pb_json);

        // executeOnExecutor with THREAD_POOL_EXECUTOR runs this load in parallel with other
        // AsyncTasks instead of waiting in the default serial queue.
        new JSONLoadTask(new JSONLoadTask.ITaskListener<JSONObject>() {
            @Override
            public void onPostExecute(JSONObject result) {
                showPage(result);
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onCancelled() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onPreExecute() {
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getIntent().getStringExtra(EXTRA_URL));
    }

    private void showPage(JSONObject page) {
        // Hidden first so the spinner goes away on every outcome, including a failed load that
        // arrives as null.
        progress.setVisibility(View.GONE);
        // The activity may be closing by the time the load ends; no views are built then.
        if (isFinishing()) return;

        // If page is null, elements is null too, so the check below covers both a failed load and
        // a page without the array.
        JSONArray elements = page != null ? page.optJSONArray(ELEMENTS) : null;
        if (elements == null) {
            Toast.makeText(this, R.string.loading_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // isNull is true for a missing key and for a JSON null, so the empty title set in onCreate
        // stays; {"title": "Offres"} sets it.
        if (!page.isNull(VIEW_TITLE)) setTitle(page.optString(VIEW_TITLE));

        for (int i = 0; i < elements.length(); i++) {
            try {
                // getJSONObject throws for an entry that is not an object; the catch is per entry,
                // so such an entry is skipped and the rest of the page is still built.
                JSONElementModel model = JSONElementModel.Companion.buildElement(elements.getJSONObject(i));
                // A null model is an element the builder could not make, and it adds nothing to
                // the page.
                if (model != null) {
                    container.addView(model.createView(this));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
