/*
 * List adapter that shows each address alias as a row with an optional icon and a title in a bold
 * font from the app's assets. Rows are reused through a ViewHolder kept in the view's tag. The
 * icon's layout params are saved when the row is inflated, so a row collapsed for an alias without
 * an image can be restored for an alias with one.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.aldalio.app.R;
import fr.aldalio.app.model.account.AddressAlias;

import java.util.ArrayList;

public class AliasAdapter extends BaseAdapter
{
    /**
     * Raw list of AddressAlias items, cast in getView; getCount calls size on it directly, so it
     * must not be null.
     */
    private ArrayList listData;
    private LayoutInflater layoutInflater;
    private Context mContext;


    public AliasAdapter(ArrayList listData,Context context) {
        this.listData = listData;
        this.layoutInflater = LayoutInflater.from(context);
        this.mContext = context;

    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    static class ViewHolder {
        ImageView aliasImage;
        TextView aliasLabel;
        ImageView checkmark;
        ViewGroup.LayoutParams aliasImageParams;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            convertView = layoutInflater.inflate(R.layout.row_alias, parent, false);
            holder = new ViewHolder();
            holder.aliasImage = (ImageView) convertView.findViewById(R.id.imageAlias);
            // Saved on first inflation, before any alias can replace them with 0×0 params.
            holder.aliasImageParams = holder.aliasImage.getLayoutParams();
            holder.aliasLabel = (TextView) convertView.findViewById(R.id.labelAlias);
            holder.checkmark = (ImageView) convertView.findViewById(R.id.icncheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
             // Clears the bitmap of the alias this reused row showed before.
             holder.aliasImage.setImageBitmap(null);
        }

        AddressAlias alias = (AddressAlias) listData.get(position);

        // The font is loaded from assets on every call to getView.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/SF_UI_Display_Bold.otf");

        if (!alias.getImageName().equals(""))
        {
            Bitmap image = BitmapFactory.decodeResource(mContext.getResources(),
                                                mContext.getResources().getIdentifier(alias.getImageName(),
                                                    "drawable", mContext.getPackageName()));
            holder.aliasImage.setLayoutParams(holder.aliasImageParams);
            holder.aliasImage.setImageBitmap(image);
        } else
        {
            // An alias with an empty image name shrinks the icon to zero width and height so the
            // title takes its place; the saved params undo this when the row is reused.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);

            holder.aliasImage.setLayoutParams(params);
        }

        holder.aliasLabel.setText(alias.getTitle());
        holder.aliasLabel.setTypeface(tf);
        return convertView;
    }
}
