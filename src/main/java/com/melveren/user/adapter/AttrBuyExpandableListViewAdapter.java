/*
 * Builds the attribute picker of a buy sheet. Each group is one property name with a single child
 * row, and that row holds all of the property's values as tappable labels in a FlexboxLayout.
 * Tapping a label marks it as chosen by turning its text white. The tap then scans every attached
 * row of the ExpandableListView, collecting the chosen labels into a description and a
 * comma-joined id string, arrid. That string is matched against the SKU list parsed from sku_obj
 * to show score and stock and to set sku_id. The label's tag may also carry an image path for the
 * goods picture.
 */
package com.melveren.user.adapter;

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

import com.google.android.flexbox.FlexboxLayout;
import com.melveren.user.R;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttrBuyExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;
    private Map <String,Object> selLst = new HashMap<>();
    private ImageView imgGood;
    /**
     * Holds the chosen value ids joined by commas, in on-screen row order; it is rebuilt on every
     * new choice.
     */
    public String arrid = "";
    Double dPrice = 0.0;
    private String goodPrice;
    private TextView tvDesc,tvScore,tvStock;
    int gvunm = 0;
    private List<Map<String, Object>> specList;
    private ExpandableListView expandableListContent;
    /**
     * Stays empty until a choice matches an SKU's spec_value_id.
     */
    private String sku_id = "";


    public  AttrBuyExpandableListViewAdapter(Context context,String attrs, String sku_obj, ImageView imgGood, TextView tvScore, TextView tvSpec, TextView tvStock, String goodPrice, ExpandableListView expandableList){

        mContext = context;
        //商品规格
        specList = JsonUtil.GetMapList(sku_obj);

        this.imgGood = imgGood;
        this.goodPrice = goodPrice;
        this.tvDesc = tvSpec;
        this.tvScore = tvScore;
        this.tvStock = tvStock;
        this.expandableListContent = expandableList;

        //属性
        List<Map<String, Object>> listData = JsonUtil.GetMapList(attrs);
        groupList = new ArrayList<>();
        itemList = new ArrayList<>();
        // groupList and itemList line up by index only when every entry has both prop_name and
        // attr, because each list gains an item only when its own key is present.
        for(Map<String, Object> m:listData){
            if(m.containsKey("prop_name"))
                groupList.add(m.get("prop_name").toString());
            if(m.containsKey("attr"))
                itemList.add(JsonUtil.GetMapList(m.get("attr").toString()));
        }

        Log.e("gc239",itemList.toString());
    }


    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child row, and that row lays out all the values of the
        // property itself.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With one child per group, childPosition is 0 and this returns the group's first value
        // map.
        return itemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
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
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.e("gc123","groupPosition:" + groupPosition+"   "+ groupList.get(groupPosition));
        if(convertView == null){
            convertView = View.inflate(mContext, R.layout.layout_good_property_title, null);
        }

        TextView tvproperty = (TextView) convertView.findViewById(R.id.goodPropertyTitlte_tvPropertyTitle);
        tvproperty.setText(groupList.get(groupPosition));

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {


        final ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            convertView = View.inflate(mContext,R.layout.layout_good_property_flexboxlayout,null);

            viewHolder.flbox = (FlexboxLayout) convertView.findViewById(R.id.attrBuy_flbox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The labels are recreated on each bind, so any chosen styling on the old labels is
        // discarded.
        initChildList(viewHolder,itemList.get(groupPosition));

        return convertView;
    }

    private void initChildList(final ViewHolder viewHolder,List<Map<String, Object>> datas){//初始化属性

        // Clears the labels of a recycled row before this group's values are added.
        viewHolder.flbox.removeAllViews();
        for (int i = 0; i < datas.size(); i++) {
            View view = View.inflate(mContext,R.layout.layout_attr_textview,null);
            final TextView tv = (TextView) view.findViewById(R.id.attr_tvAttr);
            tv.setText(datas.get(i).get("prop_value").toString());
            // The tag holds prop_value_id as text. It is later joined into arrid and may contain
            // comma-separated parts, the third of which is read as an image path.
            tv.setTag(datas.get(i).get("prop_value_id").toString());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //处理点击事件
                    /*
                     * 白色文字表示已选中，已选中的选项不再处理
                     * 选中后，再遍历所有属性中已选的选项，拼出描述和规格id
                     */
                    String colorName = Integer.toHexString(((TextView)view).getCurrentTextColor());
                    if(colorName.equals("ffffffff")){
                    }else{
                        // The selection is rebuilt from the whole list on every tap rather than
                        // patched.
                        arrid = "";
                        sku_id = "";
                        tvDesc.setText("");
                        //刷新子项的属性颜色
                        for (int j = 0; j < viewHolder.flbox.getChildCount(); j++) {
                            RelativeLayout childAt = (RelativeLayout) viewHolder.flbox.getChildAt(j);
                            //批量重置选项：默认样式
                            TextView et = (TextView) childAt.getChildAt(0);
                            et.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_buyattr_normal));
                            et.setTextColor(Color.parseColor("#000000"));

                        }
                        tv.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.dialog_buyattr_choose));//选中此项
                        tv.setTextColor(Color.parseColor("#FFFFFF"));

                        // Walks only the children currently attached to the list, so only rows on
                        // screen count toward the selection.
                        for (int i = 0; i < expandableListContent.getChildCount(); i++) {
                            View v = expandableListContent.getChildAt(i);

                            // Child rows are recognised by their exact class being LinearLayout,
                            // with the FlexboxLayout as their first child. Views of any other
                            // class, such as the group headers, are skipped.
                            if(v.getClass().toString().equals("class android.widget.LinearLayout")){
                                //获取总容器
                                FlexboxLayout fb = (FlexboxLayout)((LinearLayout)v).getChildAt(0);
                                //遍历当前容器中所有选项是否已选
                                for (int j = 0; j < fb.getChildCount(); j++) {
                                    RelativeLayout rl = (RelativeLayout) fb.getChildAt(j);
                                    TextView et = (TextView) rl.getChildAt(0);
                                    colorName = Integer.toHexString(et.getCurrentTextColor());
                                    if(colorName.equals("ffffffff")){
                                        // Each chosen label adds a separator and its quoted name.
                                        // For example, Red then XL gives 、"Red"、"XL".
                                        tvDesc.setText(tvDesc.getText().toString()+"、\""+et.getText().toString()+"\"");
                                        arrid += et.getTag()+",";
                                    }
                                }
                            }
                        }
                        DecimalFormat df = new DecimalFormat("######0.00");

                        if(tvDesc.getText().toString().length()>0){
                            // substring(1) drops the leading separator, so 、"Red"、"XL" becomes
                            // "Red"、"XL" before the prefix is added.
                            tvDesc.setText("已选："+tvDesc.getText().toString().substring(1,tvDesc.getText().toString().length()));
                        }

                        //配合specList来获取库存
                        if(arrid.length() > 0){
                            // Drops the trailing comma. For example, ids 12 and 34 collected as
                            // "12,34," become "12,34", which must equal an SKU's spec_value_id
                            // exactly, order included.
                            arrid = arrid.substring(0,arrid.length()-1);
                            Log.e("gc265",arrid);
                            // Until a SKU matches, the sheet shows the goods' own score and no stock.
                            tvScore.setText(goodPrice);
                            tvStock.setText("");

                            for(int i=0;i<specList.size();i++){
                                if(specList.get(i).containsKey("spec_value_id") && specList.get(i).containsKey("sku_id")){
                                    if(specList.get(i).get("spec_value_id").toString().equals(arrid)){
                                        // The first SKU whose id string matches is used. With no
                                        // match, sku_id stays empty.
                                        sku_id = specList.get(i).get("sku_id").toString();
                                        //积分显示
                                        tvScore.setText(specList.get(i).get("integral").toString()+"积分");
                                        //库存
                                        tvStock.setText("库存："+ specList.get(i).get("store").toString()+"件");

                                        break;
                                    }
                                }

                            }
                        }

                        //规格图片
                        if(tv.getTag().toString().indexOf(",")>0){
                            String[] arr=tv.getTag().toString().split(",");
                            if(arr.length>2){
                                String imgurl = arr[2];
                                if(!imgurl.equals(""))
                                    Picasso.with(mContext).load(ImageUtil.initUrl(imgurl))
                                            .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.app_default_user).into(imgGood);
                            }
                        }
                    }
                }
            });

            viewHolder.flbox.addView(view);

        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public class ViewHolder{
        /**
         * Caches the row's FlexboxLayout so that recycled rows skip findViewById.
         */
        private FlexboxLayout flbox;
    }
}
