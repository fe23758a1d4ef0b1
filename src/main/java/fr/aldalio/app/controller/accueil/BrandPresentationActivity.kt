/*
 * Shows the brand presentation screen with two tappable images and a share action in the app bar.
 * The video image opens YoutubeActivity, and the other image hands the corporate page address to
 * any app that can view it. The menu from menu_brand_presentation is inflated in
 * onCreateOptionsMenu, and picking its main_action_brand item sends the sharing address as plain
 * text through ACTION_SEND.
 */
package fr.aldalio.app.controller.accueil

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import fr.aldalio.app.MyConstants
import fr.aldalio.app.R
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity
import fr.aldalio.app.helper.Log
import fr.aldalio.app.helper.TraceHelperKT
import fr.aldalio.app.view.YoutubeActivity

class BrandPresentationActivity : BasicAppCompatActivityNotOnTopHierarchyActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_brand_presentation)

        val brandVideoImageView = findViewById<ImageView>(R.id.iv_brand_video)
        // The intent carries no extra, so YoutubeActivity gets nothing from this screen.
        brandVideoImageView.setOnClickListener {
            val youtubeActivity = Intent(applicationContext, YoutubeActivity::class.java)
            startActivity(youtubeActivity)
        }

        val brandKnowMoreImageView = findViewById<ImageView>(R.id.brand_presentation_know_more)
        brandKnowMoreImageView.setOnClickListener {
            // ACTION_VIEW with a web address lets the system pick a browser or other handler.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(MyConstants.BRAND_CORPORATE_URL))
            startActivity(browserIntent)
        }

        setTitle(R.string.AldalioZing)

        onCreateBackButton()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        menuInflater.inflate(R.menu.menu_brand_presentation, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TraceHelperKT.getClass(localClassName), TraceHelperKT.getMethodName())

        val id = item.itemId
        // Only the brand item triggers sharing; every selection still goes on to the superclass.
        if (id == R.id.main_action_brand) {
            share()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun share() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, MyConstants.BRAND_CORPORATE_SHARING_URL)
        intent.type = "text/plain"

        startActivity(intent)
    }
}
