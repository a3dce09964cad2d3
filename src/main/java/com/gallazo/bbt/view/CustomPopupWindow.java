/*
 * Shows a menu popup: it inflates a layout with four option buttons and a cancel button, gives all
 * five the same click listener, and makes visible each option whose label is non-empty. The window
 * is full width, as tall as its content, focusable, with a transparent background and an animation
 * style; a touch released above the pop_layout area dismisses it. Clicks do not dismiss the
 * window, so the shared listener must tell buttons apart by id and call dismiss itself.
 */
package com.gallazo.bbt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.gallazo.bbt.R;

public class CustomPopupWindow extends PopupWindow {

    private Button mBtn1, mCancelBtn, mBtn2, mBtn3, mBtn4;
    private View mMenuView;

    @SuppressLint("InflateParams")
    public CustomPopupWindow(final Context context, String btn1, String btn2,
                             String btn3, String btn4, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout params are not applied; the window's
        // width and height are set below instead.
        mMenuView = inflater.inflate(R.layout.layout_popup_window, null);
        mBtn1 = (Button) mMenuView.findViewById(R.id.btn_popup_1);
        mBtn2 = (Button) mMenuView.findViewById(R.id.btn_popup_2);
        mBtn3 = (Button) mMenuView.findViewById(R.id.btn_popup_3);
        mBtn4 = (Button) mMenuView.findViewById(R.id.btn_popup_4);
        mCancelBtn = (Button) mMenuView.findViewById(R.id.cancelBtn);
        //设置按钮监听
        mBtn1.setOnClickListener(itemsOnClick);
        mBtn2.setOnClickListener(itemsOnClick);
        mBtn3.setOnClickListener(itemsOnClick);
        mBtn4.setOnClickListener(itemsOnClick);
        mCancelBtn.setOnClickListener(itemsOnClick);

        //设置按钮内容
        if (TextUtils.isEmpty(btn1) == false) {
            mBtn1.setText(btn1);
            mBtn1.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(btn2) == false) {
            mBtn2.setText(btn2);
            mBtn2.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(btn3) == false) {
            mBtn3.setText(btn3);
            mBtn3.setVisibility(View.VISIBLE);
        }
        if (TextUtils.isEmpty(btn4) == false) {
            mBtn4.setText(btn4);
            mBtn4.setVisibility(View.VISIBLE);
        }
        //弹出窗体的View
        this.setContentView(mMenuView);
        //弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        //弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //弹出窗体可点击
        this.setFocusable(true);
        //弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation);
        //实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(0x00000000);
        //设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        //mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        mMenuView.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                // pop_layout's top is in mMenuView coordinates, like event.getY(), so y < top
                // means the finger lifted above the menu body; e.g. top 400 and release at y 250
                // dismisses, release at 450 does not. Returning true consumes every touch on the
                // root view.
                int top = mMenuView.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });

    }


}
