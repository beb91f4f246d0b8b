/*
 * Purchase sheet for a goods item: it shows the price text and picture, builds an always-expanded
 * attribute list from JSON, lets the user step a quantity, and on confirm checks that each
 * attribute group has a selection before handing the chosen ids and quantity to
 * GoodsDetailActivity. The constructor order matters: content view, then view lookup, then
 * listeners, image load and attribute list, since each later step uses the views found in
 * initView. The adapter receives the picture, price, attribute and stock views, and onSubmit reads
 * the selection state back from the rendered rows and from the adapter's arrid field.
 */
package com.zaldario.user.dialog;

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

import com.zaldario.user.GoodsDetailActivity;
import com.zaldario.user.R;
import com.zaldario.user.adapter.AttrBuyExpandableListViewAdapter;
import com.melveren.user.myview.MyExpandableListView;
import com.melveren.user.util.ImageCircleTransformUtil;
import com.melveren.user.util.ImageUtil;
import com.melveren.user.util.JsonUtil;
import com.melveren.user.util.UnitUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoodsBuyDialog extends Dialog implements View.OnClickListener {
    private ImageView imgGoods, imgClose;
    private TextView tvScore, tvAttr, tvStock;
    private MyExpandableListView mlvattr;
    private AttrBuyExpandableListViewAdapter exAdapter;
    private TextView tvminus, tvadd, tvConfirm;
    private EditText etnum;
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;

    private View root;
    private Context mContext;
    private String imgPath = "", attrJson = "", specJson = "", goodScore = "";

    public GoodsBuyDialog(Context mContext, String goodScore, String imgPath, String attrJson, String specJson) {
        super(mContext, R.style.GoodsBuyDialog);
        this.mContext = mContext;
        this.imgPath = imgPath;
        this.attrJson = attrJson;
        this.goodScore = goodScore;
        this.specJson = specJson;

        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goods_buy, null);
        super.setContentView(root);
        initView();
        initListener();
        initValue();
        loadAttrView();
    }

    private void initView() {
        imgGoods = (ImageView) findViewById(R.id.goodsBuy_imgGoods);
        tvScore = (TextView) findViewById(R.id.goodsBuy_tvScore);
        tvAttr = (TextView) findViewById(R.id.goodsBuy_tvAttr);
        tvStock = (TextView) findViewById(R.id.goodsBuy_tvStock);
        mlvattr = (MyExpandableListView) findViewById(R.id.goodsBuy_mlvattr);
        tvminus = (TextView) findViewById(R.id.goodsBuy_tvminus);
        etnum = (EditText) findViewById(R.id.goodsBuy_etnum);
        tvadd = (TextView) findViewById(R.id.goodsBuy_tvadd);
        tvConfirm = (TextView) findViewById(R.id.goodsBuy_tvConfirm);
        imgClose = (ImageView) findViewById(R.id.goodsBuy_imgClose);
        // The price text is set from goodScore here, and tvScore is also handed to the adapter in
        // loadAttrView.
        tvScore.setText(goodScore);
    }

    private void initListener() {
        imgClose.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
        tvminus.setOnClickListener(this);
        tvadd.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.goodsBuy_imgClose:
                dismiss();
                break;
            case R.id.goodsBuy_tvConfirm:
                onSubmit();
                break;
            case R.id.goodsBuy_tvadd:
                // Parses the field as it stands. An empty or non-numeric quantity starts again
                // at 1.
                try {
                    etnum.setText(Integer.parseInt(etnum.getText().toString()) + 1 + "");
                } catch (NumberFormatException e) {
                    etnum.setText("1");
                }
                break;
            // Decrements only above 1, so "3" becomes "2" while "1" stays "1"; unparseable text is
            // reset to "1".
            case R.id.goodsBuy_tvminus:
                try {
                    if (Integer.parseInt(etnum.getText().toString()) > 1) {
                        etnum.setText(Integer.parseInt(etnum.getText().toString()) - 1 + "");
                    }
                } catch (NumberFormatException e) {
                    etnum.setText("1");
                }
                break;
            default:
                break;
        }
    }

    private void initValue() {
        // Loads the URL that ImageUtil.initUrl builds from imgPath, shows the default drawable
        // until it arrives, crops it to fill imgGoods and applies ImageCircleTransformUtil with
        // 5dp converted to pixels.
        Picasso.with(mContext).load(ImageUtil.initUrl(imgPath))
                .placeholder(R.drawable.app_default_user)
                .fit()
                .centerCrop()
                .transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContext, 5.0F)))
                .into(imgGoods);
    }

    private void loadAttrView() {
        // With a null attrJson no adapter is created and exAdapter stays null.
        if (attrJson != null) {
            List<Map<String, Object>> list = JsonUtil.GetMapList(attrJson);
            groupList = new ArrayList<String>();
            // Group names come only from entries that have a prop_name key; entries without it are
            // skipped, so groupList can be shorter than the parsed list.
            for (Map<String, Object> map : list) {
                if (map.containsKey("prop_name")) {
                    groupList.add(map.get("prop_name").toString());
                }
            }
            exAdapter = new AttrBuyExpandableListViewAdapter(mContext, attrJson, specJson, imgGoods, tvScore, tvAttr, tvStock, goodScore, mlvattr);
            mlvattr.setAdapter(exAdapter);
            // Each group index in groupList is expanded so the option rows are laid out at once.
            for (int i = 0; i < groupList.size(); i++) {
                mlvattr.expandGroup(i);
            }
            mlvattr.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning true consumes the group click, so the user cannot collapse a
                    // group.
                    return true;
                }
            });

        }
    }

    private void onSubmit() {
        // isCheck starts true and is cleared by the first group found with no selected option;
        // attrName then holds that group's title for the message.
        boolean isCheck = true;
        String attrName = "";
        // Walks the list's current child views. A row counts as an option row only when its class
        // is exactly LinearLayout, since the whole class string is compared, and the row just
        // before it is read as its header.
        for (int i = 0; i < mlvattr.getChildCount(); i++) {
            View view = mlvattr.getChildAt(i);
            Log.e("gc218", view.getClass().getSimpleName());

            if (view.getClass().toString().equals("class android.widget.LinearLayout")) {
                FlexboxLayout flexboxLayout = (FlexboxLayout) ((LinearLayout) view).getChildAt(0);
                int num = 0;
                for (int j = 0; j < flexboxLayout.getChildCount(); j++) {
                    RelativeLayout relativeLayout = (RelativeLayout) flexboxLayout.getChildAt(j);
                    TextView textView = (TextView) relativeLayout.getChildAt(0);
                    // An option counts as selected when its text color is opaque white, which
                    // prints as "ffffffff"; for example, with three options of which one is white,
                    // num is 1 and the group passes.
                    String colorName = Integer.toHexString(textView.getCurrentTextColor());
                    if (colorName.equals("ffffffff")) {
                        num++;
                    }
                }
                if (num == 0) {
                    try {
                        // If this cast or lookup throws, the trace is printed and attrName stays
                        // empty, so the toast shows only its prefix.
                        RelativeLayout groupLayout = (RelativeLayout) mlvattr.getChildAt(i - 1);
                        attrName = ((TextView) groupLayout.getChildAt(0)).getText().toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isCheck = false;
                    break;
                }
            }
        }

        if (!isCheck) {
            Toast.makeText(mContext, "请选择" + attrName, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a GoodsDetailActivity host receives the selected ids and the raw quantity text; the
        // dialog is dismissed either way.
        if (mContext.getClass().getSimpleName().equals("GoodsDetailActivity")) {
            ((GoodsDetailActivity) mContext).doSubmit(exAdapter.arrid, etnum.getText().toString());
        }

        dismiss();
    }


}
