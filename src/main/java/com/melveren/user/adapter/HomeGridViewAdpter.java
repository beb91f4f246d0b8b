/*
 * Backs one page of a paged grid of category entries. The full list is shared by every page, and
 * mIndex with mPargerSize select the slice this adapter exposes. Each cell shows cat_name, gets a
 * built-in icon by its position within the page, and uses the entry's pic instead when one is
 * present.
 */
package com.melveren.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melveren.user.R;
import com.melveren.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class HomeGridViewAdpter extends BaseAdapter {

    private Context context;
    private List<Map<String, Object>> lists;
    private int mIndex;
    private int mPargerSize;

    public HomeGridViewAdpter(Context context, List<Map<String, Object>> lists, int mIndex, int PargerSize)
    {
        this.context = context;
        this.lists = lists;
        this.mIndex = mIndex;
        this.mPargerSize = PargerSize;
    }
    @Override
    public int getCount() {
        // Full pages hold mPargerSize items and the last page holds the rest. With 10 items and a
        // page size of 8, page 0 shows 8 and page 1 shows 10 - 8 = 2. A list that exactly fills
        // the page takes the second branch and still gives mPargerSize.
        return lists.size() > (mIndex+1)*mPargerSize?mPargerSize:(lists.size()-mIndex*mPargerSize);
    }

    @Override
    public Object getItem(int position) {
        // Positions are relative to the page, and adding mIndex * mPargerSize maps them into the
        // full list.
        return lists.get(position + mIndex * mPargerSize);
    }

    @Override
    public long getItemId(int position) {
        return position + mIndex * mPargerSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is made on each call, but it is replaced by the cached one when the view is
        // recycled.
        ViewHolder viewHolder = new ViewHolder();
        if(convertView == null){
            convertView = View.inflate(context, R.layout.layout_home_nav_item,null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.homeNav_tvName);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.homeNav_imgIcon);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int index = mIndex * mPargerSize + position;

        if(viewHolder != null && lists.get(index) != null && viewHolder.tvName != null){
            viewHolder.tvName.setText(lists.get(index).get("cat_name").toString());

            // The icon depends on the position within the page, so only positions 0 to 3 of each
            // page get a built-in icon.
            switch (position) {
                case 0:
                    viewHolder.imgIcon.setImageResource(R.drawable.home_jx_nav1);
                    break;
                case 1:
                    viewHolder.imgIcon.setImageResource(R.drawable.home_jx_nav2);
                    break;
                case 2:
                    viewHolder.imgIcon.setImageResource(R.drawable.home_jx_nav3);
                    break;
                case 3:
                    viewHolder.imgIcon.setImageResource(R.drawable.home_jx_nav4);
                    break;
            }

        }
        // This check reads lists.get(index) outside the null check above.
        if(lists.get(index).containsKey("pic")){
            // When a pic entry exists, it is loaded over the built-in icon.
            Picasso.with(context).load(ImageUtil.initUrl(lists.get(index).get("pic").toString()))
                    .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user)
                    .into(viewHolder.imgIcon);
        }

        return convertView;
    }

    private class ViewHolder{
        private TextView tvName;
        private ImageView imgIcon;
    }
}
