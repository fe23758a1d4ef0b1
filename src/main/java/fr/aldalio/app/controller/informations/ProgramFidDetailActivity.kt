/*
 * Shows a detail screen split vertically into a top image area and a swipeable image pager, driven
 * entirely by intent extras. onCreate binds the views first and then copies the extras into
 * fields. onStart then applies those fields to the views, so loadExtras must have filled them
 * before the first onStart. The top image downloads in the background with a progress bar, the
 * pager receives the list of URLs, and both backgrounds come from color strings.
 */
package fr.aldalio.app.controller.informations

import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout

import fr.aldalio.app.R
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity
import fr.aldalio.app.helper.ColorHelper
import fr.aldalio.app.helper.ImageDownloaderInBackground
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelper
import fr.aldalio.app.view.ImagesPagerAdapter

class ProgramFidDetailActivity : BasicAppCompatActivityNotOnTopHierarchyActivity() {

    private lateinit var rlTop: RelativeLayout
    private lateinit var ivTop: ImageView
    private lateinit var rlImages: RelativeLayout
    private lateinit var vpImages: ViewPager
    private lateinit var pbTop: ProgressBar

    private var title: String? = null
    private lateinit var topImageUrl: String
    /**
     * Share of the vertical layout weight given to the top area, while the bottom area gets the
     * rest. It stays 0 when the extra is absent, which gives the whole height to the pager.
     */
    private var topImageRatio: Float = 0f
    private lateinit var topImageBackgroundColor: String
    private lateinit var scrollImagesUrls: ArrayList<String>
    private lateinit var scrollImagesBackground: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_program_fid_detail)

        initView()
        loadExtras()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so coming back from the background downloads the top image again
        // and installs a new pager adapter.
        fillViews()
    }

    private fun initView() {
        Log.v(TraceHelper.getClass(localClassName), TraceHelper.getMethodName())

        onCreateBackButton()

        rlTop = findViewById(R.id.rl_top)
        ivTop = findViewById(R.id.iv_top)
        rlImages = findViewById(R.id.rl_bottom)
        vpImages = findViewById(R.id.vp_bottom)
        pbTop = findViewById(R.id.pb_top)
    }

    private fun loadExtras() {
        Log.v(TraceHelper.getClass(localClassName), TraceHelper.getMethodName())

        // Returning here leaves the lateinit fields unassigned, yet fillViews still reads them in
        // onStart.
        if (intent == null) {
            return
        }

        title = intent.getStringExtra("EXTRA_VIEW_TITLE")
        topImageBackgroundColor = intent.getStringExtra("EXTRA_TOP_IMAGE_BACKGROUND_COLOR")
        topImageUrl = intent.getStringExtra("EXTRA_TOP_IMAGE_URL")
        // The ratio arrives as a double and is narrowed to float because layout weights are
        // floats.
        topImageRatio = intent.getDoubleExtra("EXTRA_TOP_IMAGE_RATIO", 0.0).toFloat()
        scrollImagesUrls = intent.getStringArrayListExtra("EXTRA_SCROLL_IMAGES_URLS")
        scrollImagesBackground = intent.getStringExtra("EXTRA_SCROLL_IMAGES_BACKGROUND_COLOR")
    }

    private fun fillViews() {
        Log.v(TraceHelper.getClass(localClassName), TraceHelper.getMethodName())

        supportActionBar?.title = title
        // A height of 0 with a weight lets the parent share the height by weight. For example, a
        // ratio of 0.4 gives the top 0.4 and the images 0.6.
        rlTop.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, topImageRatio)
        rlImages.layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, 0, 1 - topImageRatio)

        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        ImageDownloaderInBackground(ivTop, pbTop).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, topImageUrl)

        vpImages.adapter = ImagesPagerAdapter(this, scrollImagesUrls)

        // The colors arrive as strings and are converted by ColorHelper.parseColor.
        ivTop.setBackgroundColor(ColorHelper.parseColor(topImageBackgroundColor))
        vpImages.setBackgroundColor(ColorHelper.parseColor(scrollImagesBackground))
    }

}
