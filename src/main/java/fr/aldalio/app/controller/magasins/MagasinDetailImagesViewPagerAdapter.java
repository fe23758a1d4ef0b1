/*
 * Feeds the shop detail's image pager, where each page is a fresh view whose image is downloaded
 * asynchronously from one URL in the list. The inflated view is itself the page key. That is why
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package fr.aldalio.app.controller.magasins;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.DownloadImageTask;

import java.util.List;

public class MagasinDetailImagesViewPagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> imagesURL;

    public MagasinDetailImagesViewPagerAdapter(Context context, List<String> imagesURL) {
        this.context = context;
        this.imagesURL = imagesURL;
    }

    @Override
    public int getCount() {
        // The list must be non-null, and its size fixes the page count.
        return this.imagesURL.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = layoutInflater.inflate(R.layout.view_magasins_detail_page, null);

        ImageView imageView = (ImageView)itemView.findViewById(R.id.view_magasins_detail_imageView);

        String url = imagesURL.get(position);
        // A new download task starts each time the pager instantiates this page, including when it
        // recreates a page it destroyed earlier.
        new DownloadImageTask(imageView).execute(url);

        ((ViewPager) container).addView(itemView, 0);

        return itemView;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        ((ViewPager) container).removeView((View) object);
    }
}
