/*
 * Shows a product's images as a swipeable pager with a dot indicator, opened at a chosen index.
 * onCreate reads the serialized product and the start index from the launch intent's extras. It
 * then attaches the inner adapter to the pager, links the indicator to the pager and jumps to the
 * start index. The adapter reads the product's image URL list on every call, so the product field
 * must be set before the adapter is attached. The close icon acts like the back button.
 */
package fr.aldalio.app.controller.catalogue;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import fr.aldalio.app.R;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelperKT;
import fr.aldalio.app.model.product.Produit;

public class ProduitDetailGalleryActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener{

    private Produit produit;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_produit_detail_gallery);
        // A null extras bundle, or a missing "produit" extra, would fail here or in getCount, so
        // the launcher must supply the product.
        produit = (Produit) getIntent().getExtras().getSerializable("produit");

        ViewPager vp = (ViewPager) findViewById(R.id.vp_prod_detail_gallery_img_vid);
        vp.setAdapter(new ProdDetailImgVidPageAdapter());

        CirclePageIndicator circle = (CirclePageIndicator) findViewById(R.id.cpi_produit_detail_gallery_img_vid);
        circle.setViewPager(vp);

        findViewById(R.id.iv_prod_detail_gallery_close).setOnClickListener(this);

        Bundle b = getIntent().getExtras();
        // getInt gives 0 when the key is absent, so the gallery then opens on the first image.
        int startPos = b.getInt("indexGallery");

        vp.setCurrentItem(startPos);

        setTitle(R.string.prod_detail_title_img);
        onCreateBackButton();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_prod_detail_gallery_close:
                super.onBackPressed();
                break;
        }
    }

    private class ProdDetailImgVidPageAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return produit.getImgUrls().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by its own root view, because instantiateItem returns that
            // view as the key object.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and then added to the container explicitly, because
            // instantiateItem itself must add the page to the container.
            View v = LayoutInflater.from(ProduitDetailGalleryActivity.this).inflate(R.layout.view_prod_detail_img, container, false);

            ImageView iv = (ImageView) v.findViewById(R.id.iv_prod_detail_img);
            AldalioHelperKT.Companion.loadImageIntoImageView(iv, produit.getImgUrls().get(position));

            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the exact view that instantiateItem returned for this page.
            container.removeView((View) object);
        }
    }

}
