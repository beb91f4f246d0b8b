/*
 * Builds a purchase sheet for a product. The constructor stores the score, image path and
 * attribute/spec JSON, finds the views in the inflated root and wires the clicks. It then loads
 * the product image and fills the expandable attribute list before setting the content view. The
 * add and minus buttons adjust a quantity field. Confirm walks the laid-out list rows to check
 * that each attribute group has a chosen option, then passes the adapter's arrid and the quantity
 * to GoodsDetailActivity.
 */
package com.melveren.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.FlexboxLayout;
import com.melveren.user.GoodsDetailActivity;
import com.melveren.user.R;
import com.melveren.user.adapter.AttrBuyExpandableListViewAdapter;
import com.melveren.user.myview.MyExpandableListView;
import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsBuyDialog extends Dialog implements View.OnClickListener {
    private Context mContext;
    private View root;
    private ImageView imgGoods, imgClose;
    private TextView tvScore, tvAttr, tvStock, tvminus, tvadd, tvConfirm;
    private EditText etnum;
    private MyExpandableListView mlvattr;
    private AttrBuyExpandableListViewAdapter exAdapter;
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;
    private String imgPath = "";
    private String attrJson = "";
    private String specJson = "";
    private String goodScore = "";

    public GoodsBuyDialog(Context context, String goodScore, String imgPath, String attrJson, String specJson) {
        super(context, R.style.GoodsBuyDialog);
        this.mContext = context;
        this.imgPath = imgPath;
        this.attrJson = attrJson;
        this.goodScore = goodScore;
        this.specJson = specJson;
        // Views are looked up on root rather than through the dialog, so all setup can run before
        // setContentView at the end.
        root = LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_goods_buy, null);
        initView();
        initListener();
        initValue();
        // loadAttrView needs the views from initView, since it hands imgGoods, tvScore, tvAttr and
        // tvStock to the adapter.
        loadAttrView();
        super.setContentView(root);
    }

    private void initView() {
        imgGoods = (ImageView) root.findViewById(R.id.goodsBuy_imgGoods);
        tvScore = (TextView) root.findViewById(R.id.goodsBuy_tvScore);
        tvAttr = (TextView) root.findViewById(R.id.goodsBuy_tvAttr);
        tvStock = (TextView) root.findViewById(R.id.goodsBuy_tvStock);
        mlvattr = (MyExpandableListView) root.findViewById(R.id.goodsBuy_mlvattr);
        tvminus = (TextView) root.findViewById(R.id.goodsBuy_tvminus);
        etnum = (EditText) root.findViewById(R.id.goodsBuy_etnum);
        tvadd = (TextView) root.findViewById(R.id.goodsBuy_tvadd);
        tvConfirm = (TextView) root.findViewById(R.id.goodsBuy_tvConfirm);
        imgClose = (ImageView) root.findViewById(R.id.goodsBuy_imgClose);

        tvScore.setText(goodScore);
    }

    private void initListener() {
        imgClose.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvminus.setOnClickListener(this);
        tvadd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goodsBuy_imgClose: {
                dismiss();
                break;
            }
            case R.id.goodsBuy_tvConfirm: {
                onSubmit();
                break;
            }
            case R.id.goodsBuy_tvadd: {
                // Empty or non-numeric text starts the quantity again at 1.
                try {
                    etnum.setText((Integer.parseInt(etnum.getText().toString()) + 1) + "");
                } catch (NumberFormatException e) {
                    etnum.setText("1");
                }
                break;
            }
            case R.id.goodsBuy_tvminus: {
                try {
                    // Decreasing stops at 1: "3" becomes "2", "1" stays "1", and unparseable text
                    // such as "" resets to "1".
                    if (Integer.parseInt(etnum.getText().toString()) > 1) {
                        etnum.setText((Integer.parseInt(etnum.getText().toString()) - 1) + "");
                    }
                } catch (NumberFormatException e) {
                    etnum.setText("1");
                }
                break;
            }
        }
    }

    private void initValue() {
        // Loads the URL built by ImageUtil.initUrl from imgPath, showing the default drawable
        // while loading. The image is cropped to fill the view and passed through
        // ImageCircleTransformUtil with 5dp converted to pixels.
        Picasso.with(mContext)
                .load(ImageUtil.initUrl(imgPath)).placeholder(R.drawable.app_default_user).fit().centerCrop()
                .transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContext, 5.0F)))
                .into(imgGoods);
    }

    private void loadAttrView() {
        // With a null attrJson the list gets no adapter, and groupList and exAdapter stay null.
        if (attrJson != null) {
            List<Map<String, Object>> attrList = JsonUtil.GetMapList(attrJson);
            groupList = new ArrayList<>();
            // Only entries carrying a prop_name key become group names, so groupList can be
            // shorter than attrList.
            for (Map<String, Object> map : attrList) {
                if (map.containsKey("prop_name")) {
                    groupList.add(map.get("prop_name").toString());
                }
            }
            exAdapter = new AttrBuyExpandableListViewAdapter(mContext, attrJson, specJson,imgGoods,tvScore,tvAttr,tvStock,goodScore, mlvattr);
            mlvattr.setAdapter(exAdapter);
            // Each group is expanded up front, one per collected prop_name, so every group's
            // options are shown open.
            for (int i = 0; i < groupList.size(); i++) {
                mlvattr.expandGroup(i);
            }
            mlvattr.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the group click, so tapping a header never collapses
                    // its group.
                    return true;
                }
            });
        }
    }


    //判断有无属性未选，弹出
    private void onSubmit() {
        // partAttr will hold the header text of the first group found with no selection. It stays
        // empty if that text cannot be read.
        String partAttr = "";
        boolean isSubmit = true;
        // getChildCount covers only the rows currently attached to the list, that is, those laid
        // out on screen.
        int childcount = mlvattr.getChildCount();
        for (int i = 0; i < childcount; i++) {
            View childView = mlvattr.getChildAt(i);
            Log.e("gc218", childView.getClass().getSimpleName());
            // The exact class name must match, so only plain LinearLayout rows count as option
            // rows and header rows are skipped.
            if (childView.getClass().toString().equals("class android.widget.LinearLayout")) {
                LinearLayout childLayout = (LinearLayout) childView;
                // Each option row is expected to hold a FlexboxLayout first, whose children are
                // RelativeLayouts each with a TextView at index 0.
                FlexboxLayout flexbox=(FlexboxLayout)childLayout.getChildAt(0);
                int childcolorcount = 0;
                for(int j=0;j<flexbox.getChildCount();j++){
                    RelativeLayout attrlayout=(RelativeLayout)flexbox.getChildAt(j);
                    TextView descTv=(TextView) attrlayout.getChildAt(0);
                    // Selection is read from the text colour. toHexString of an ARGB int gives
                    // "ffffffff" for opaque white, and any option drawn that way counts as chosen.
                    String descColor=Integer.toHexString(descTv.getCurrentTextColor());
                    if(descColor.equals("ffffffff")){
                        childcolorcount+=1;
                    }
                }
                if (childcolorcount == 0) {
                    try {
                        // The header is taken to be the row just before the option row. If that
                        // row is missing or of another type, the caught exception leaves partAttr
                        // empty.
                        RelativeLayout groupLayout = (RelativeLayout) mlvattr.getChildAt(i - 1);
                        TextView groupTv = (TextView) groupLayout.getChildAt(0);
                        partAttr = groupTv.getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isSubmit = false;
                    break;
                }
            }
        }
        if (!isSubmit) {
            Toast.makeText(mContext, "请选择" + partAttr, Toast.LENGTH_SHORT).show();
        } else {
            // The selected ids come from the adapter's arrid, and the quantity is passed as raw
            // text. A host other than GoodsDetailActivity receives nothing, yet the dialog still
            // closes.
            if (mContext.getClass().getSimpleName().equals("GoodsDetailActivity")) {
                ((GoodsDetailActivity) mContext).doSubmit(exAdapter.arrid, etnum.getText().toString());
            }
            dismiss();
        }
    }


}
