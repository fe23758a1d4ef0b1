/*
 * Supplies one ViewPager page for each image URL. Each page is inflated from a layout, and
 * ImageDownloaderInBackground fetches its image, getting both the image view and the loading
 * container. The page view itself is the key object handed back to the pager.
 */
package fr.aldalio.app.view

import android.content.Context
import android.os.AsyncTask
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import fr.aldalio.app.R
import fr.aldalio.app.helper.ImageDownloaderInBackground
import java.util.ArrayList

/**
 * Adapter affichant une liste d'images dans un ViewPager
 * Chaque image est telechargee en arriere-plan
 */
class ImagesPagerAdapter(context: Context, images: ArrayList<String>?) : PagerAdapter() {

    private var images: ArrayList<String>? = null
    private var inflater: LayoutInflater

    init {
        this.images = images
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        // A null list counts as zero pages, so the pager gets no positions to instantiate.
        if(images != null) {
            return images!!.size
        } else {
            return 0
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object` as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = inflater.inflate(R.layout.image_pager_adapter_item, container, false)
        val ivPager = v.findViewById(R.id.iv_pager) as ImageView
        val task = ImageDownloaderInBackground(ivPager, v.findViewById(R.id.loading_container) as View)
        // THREAD_POOL_EXECUTOR lets the downloads for several pages run at the same time instead
        // of waiting in the serial default queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, images?.get(position))
        // The view was inflated with attachToRoot false, so it is added here. It is returned as
        // the key that destroyItem later removes.
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }

}
