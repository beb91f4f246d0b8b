/*
 * Builds the attribute picker for a product: each group is a property name, and its single child
 * row is a flexbox of option chips. Tapping a chip marks it selected in its own row, then scans
 * every visible row for selected chips. From those chips it rebuilds the "selected" text and the
 * comma-joined id string arrid. arrid is then matched against the SKU list, and the matching SKU's
 * score and stock are shown. Selection exists only as each chip's text color: white means
 * selected. A chip whose tag carries a third comma field also swaps the product image.
 */
package com.zaldario.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldario.user.R;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttrBuyExpandableListViewAdapter extends BaseExpandableListAdapter {

    /**
     * Property names, kept in parallel with itemList. Every prop entry needs both prop_name and
     * attr, or the indexes of the two lists drift apart.
     */
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;
    /**
     * SKU rows, each matched on spec_value_id and read for sku_id, integral and store.
     */
    private List<Map<String, Object>> specList;
    /**
     * Shown in tvScore whenever the current selection matches no SKU.
     */
    private String goodPrice;
    private Context mContext;
    private Map<String, Object> selLst = new HashMap<>();
    private ImageView imgGood;

    public AttrBuyExpandableListViewAdapter(Context context, String jsonProp,String jsonSpec, ImageView img, TextView good_price, TextView tv_select,TextView tvStock, String sPrice,ExpandableListView expandableListContent) {
        super();
        this.mContext = context;
        specList = JsonUtil.GetMapList(jsonSpec);
        imgGood = img;
        goodPrice = sPrice;
        tvDesc = tv_select;
        // The good_price view becomes tvScore, which shows either goodPrice or the matched SKU's
        // score.
        tvScore=good_price;
        this.tvStock=tvStock;
        this.expandableListContent = expandableListContent;
        List<Map<String, Object>> mapList = JsonUtil.GetMapList(jsonProp);

        groupList = new ArrayList<>();
        itemList = new ArrayList<>();

        for (Map<String, Object> sMap : mapList) {
            if (sMap.containsKey("prop_name")) {
                groupList.add(sMap.get("prop_name").toString());
            }
            if (sMap.containsKey("attr")) {
                // The attr value is parsed again from its string form into a list of option maps.
                List<Map<String, Object>> mapsttr = JsonUtil.GetMapList(sMap.get("attr").toString());
                itemList.add(mapsttr);
            }
        }
        Log.e("gc239",itemList.toString());
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // There is one child per group, because one flexbox row holds all of that property's
        // options. getChildView ignores childPosition for this reason.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return itemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View converView,
                             ViewGroup parent) {
        Log.e("gc123","groupPosition:"+groupPosition+"   "+groupList.get(groupPosition));
        if (converView == null) {
            converView = View.inflate(mContext, R.layout.layout_good_property_title, null);

        }
        TextView tvPropName = converView.findViewById(R.id.goodPropertyTitlte_tvPropertyTitle);
        tvPropName.setText(groupList.get(groupPosition));
        return converView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View converView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (converView == null) {
            viewHolder = new ViewHolder();
            converView = View.inflate(mContext, R.layout.layout_good_property_flexboxlayout, null);
            viewHolder.flbox = (FlexboxLayout) converView.findViewById(R.id.attrBuy_flbox);
            converView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) converView.getTag();
        }

        initChildList(viewHolder, itemList.get( groupPosition));
        return converView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are never selectable, because the chips handle their own clicks.
        return false;
    }

    public class ViewHolder {
        private FlexboxLayout flbox;

    }

    private void initChildList(final ViewHolder viewHolder, List<Map<String, Object>> mList) {
        // Clears the recycled row first, so its chips are not added a second time.
        viewHolder.flbox.removeAllViews();
        for (int i = 0; i < mList.size(); i++) {
            View view = View.inflate(mContext, R.layout.layout_attr_textview, null);
            final TextView tv = (TextView) view.findViewById(R.id.attr_tvAttr);
            tv.setText(mList.get(i).get("prop_value").toString());
            // The tag holds prop_value_id as text and may contain commas. A third comma field, if
            // present, is read as an image path further down.
            tv.setTag(mList.get(i).get("prop_value_id").toString());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A text color of ffffffff (opaque white) marks a chip that is already
                    // selected. Tapping it again does nothing, so a chip cannot be deselected.
                    String colorName = Integer.toHexString(((TextView) view).getCurrentTextColor()) ;
                    if(colorName.equals("ffffffff"))
                        return;
                    // The description, arrid and sku_id are rebuilt from scratch on every tap.
                    arrid = "";
                    sku_id="";
                    tvDesc.setText("");

                    // Each flexbox child is a RelativeLayout whose first child is the chip
                    // TextView, and this cast relies on that layout shape.
                    for (int j = 0; j < viewHolder.flbox.getChildCount(); j++) {
                        TextView tvchild = (TextView) ((RelativeLayout)viewHolder.flbox.getChildAt(j)).getChildAt(0);
                        tvchild.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_buyattr_normal));
                        tvchild.setTextColor(Color.parseColor("#000000"));
                    }
                    tv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_buyattr_choose));
                    tv.setTextColor(Color.parseColor("#FFFFFF"));


                    FlexboxLayout tmpFlbox;
                    // Only rows currently attached to the list are scanned, so a row scrolled off
                    // screen adds no selection. A row counts as an option row only when its class
                    // is exactly android.widget.LinearLayout.
                    for(int i = 0; i < expandableListContent.getChildCount(); i++) {
                        View v=expandableListContent.getChildAt(i);
                        if(v.getClass().toString().equals("class android.widget.LinearLayout")) {
                            tmpFlbox = (FlexboxLayout) (((LinearLayout) v).getChildAt(0));
                            for (int j = 0; j < tmpFlbox.getChildCount(); j++) {
                                TextView tvTmp = (TextView) ((RelativeLayout) tmpFlbox.getChildAt(j)).getChildAt(0);
                                String colorName1 = Integer.toHexString(tvTmp.getCurrentTextColor());

                                //白色文字表示已选中
                                if (colorName1.equals("ffffffff")) {
                                    // For example, chips Red then L make `、"Red"、"L"`. The
                                    // substring(1) below removes the leading 、 and the 已选： prefix
                                    // is added in front.
                                    tvDesc.setText(tvDesc.getText().toString()+"、\""+tvTmp.getText().toString()+"\"");
                                        arrid +=tvTmp.getTag()+",";

                                }
                            }
                        }
                    }
                    DecimalFormat df = new DecimalFormat("######0.00");
                    if(tvDesc.getText().toString().length()>0)
                        tvDesc.setText("已选："+tvDesc.getText().toString().substring(1,tvDesc.getText().toString().length()));

                    // Tags "12" and "34" give "12,34," and the trailing comma is then removed. The
                    // result is compared as an exact string, so "12,34" never matches a spec
                    // stored as "34,12".
                    if(arrid.length()>0) {
                        arrid = arrid.substring(0, arrid.length() - 1);
                        Log.e("gc265", arrid);
                        // Until a SKU matches, the sheet shows the goods' own score and no stock.
                        tvScore.setText(goodPrice);
                        tvStock.setText("");
                        for (int sid = 0; sid < specList.size(); sid++) {
                            if (specList.get(sid).containsKey("spec_value_id") && specList.get(sid).containsKey("sku_id")) {
                                if (specList.get(sid).get("spec_value_id").toString().equals(arrid)) {
                                    sku_id = specList.get(sid).get("sku_id").toString();
                                    //改变库存和积分
                                    tvScore.setText(specList.get(sid).get("integral").toString()+"积分");
                                    tvStock.setText("库存："+specList.get(sid).get("store").toString()+"件");
                                    break;
                                }
                            }
                        }
                    }
                    // A comma after the first character means the tag has extra fields. For
                    // example, "5,x,img/a.png" splits so that ids[2] is "img/a.png", which is
                    // loaded into imgGood.
                    if(tv.getTag().toString().indexOf(",")>0) {
                        String[] ids = tv.getTag().toString().split(",");
                        if(ids.length>2) {
                            if (!ids[2].equals("")) {
                                Picasso.with(mContext)
                                        .load(ImageUtil.initUrl(ids[2]))
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)
                                        .placeholder(R.drawable.app_default_user)
                                        .into(imgGood);
                            }
                        }
                    }
                }
            });

            viewHolder.flbox.addView(view);
        }
    }

    private TextView tvScore;
    private TextView tvDesc;
    private TextView tvStock;
    /**
     * Public, so callers can read the joined ids of the last selection.
     */
    public String arrid="";
    Double dPrice=0.0;
    int gvunm = 0;
    /**
     * Set only when the selection matches a SKU, and reset to empty on every tap.
     */
    private String sku_id = "";
    private ExpandableListView expandableListContent;

}
