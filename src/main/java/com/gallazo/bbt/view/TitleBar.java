/*
 * Builds a title bar by inflating its own layout into itself and filling a center title plus left
 * and right groups, each holding a text and an icon, from XML attributes. A side group is hidden
 * when it has neither text nor icon and otherwise shows whatever it has. Both groups send clicks
 * to onClick: the left one calls its listener or, with none, finishes the constructing Context as
 * an Activity; the right one does nothing until a listener is set. Setters change texts,
 * visibility and listeners after construction.
 */
package com.gallazo.bbt.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallazo.bbt.R;

public class TitleBar extends RelativeLayout implements View.OnClickListener {

    private Context mContext = null;

    private View.OnClickListener mLeftOnClickListener = null;
    private View.OnClickListener mRightOnClickListener = null;

    /**中部标题**/
    private String mCenterTitle = "";
    /**左边标题**/
    private String mLeftTitle = "";
    /**左边图标**/
    private Drawable mLeftDrawable = null;
    private LinearLayout mLeftGroup = null;

    /**右边标题**/
    private String mRightTitle = "";
    /**右边图标**/
    private Drawable mRightDrawable = null;
    private LinearLayout mRightGroup = null;

    private TextView mLeftTv = null;
    private TextView mRightTv = null;
    private ImageView mLeftIv = null;
    private ImageView mRightIv = null;

    private TextView mCenterTv = null;

    public TitleBar(Context context) {
        this(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        mContext = context;

        // Attributes not set in XML come back as null, which setTextView treats as no text or no
        // icon; the array is recycled last.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        mCenterTitle = typedArray.getString(R.styleable.TitleBar_titleCenter);
        mLeftTitle = typedArray.getString(R.styleable.TitleBar_titleLeft);
        mRightTitle = typedArray.getString(R.styleable.TitleBar_titleRight);
        mLeftDrawable = typedArray.getDrawable(R.styleable.TitleBar_titleLeftIcon);
        mRightDrawable = typedArray.getDrawable(R.styleable.TitleBar_titleRightIcon);

        // With attachToRoot true the inflated views are added under this bar and the bar itself is
        // returned, so rl is this view.
        RelativeLayout rl = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
        mCenterTv = (TextView) rl.findViewById(R.id.tv_title);
        mLeftTv = (TextView) rl.findViewById(R.id.tv_left);
        mLeftIv = (ImageView) rl.findViewById(R.id.iv_left);
        mRightTv = (TextView) rl.findViewById(R.id.tv_right);
        mRightIv = (ImageView) rl.findViewById(R.id.iv_right);
        mLeftGroup = (LinearLayout) rl.findViewById(R.id.group_left);
        mRightGroup = (LinearLayout) rl.findViewById(R.id.group_right);

        setTextView();

        typedArray.recycle();
    }

    private void setTextView(){
        // A null center title keeps the layout's own text, while an empty one clears it.
        if (mCenterTitle != null) {
            mCenterTv.setText(mCenterTitle);
        }

        // e.g. titleLeft unset and titleLeftIcon set: the group is shown with the icon, and the
        // text view keeps the layout's text.
        if (TextUtils.isEmpty(mLeftTitle) && mLeftDrawable == null) {
            mLeftGroup.setVisibility(GONE);
        } else {
            mLeftGroup.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(mLeftTitle)) {
                mLeftTv.setText(mLeftTitle);
            }
            if (mLeftDrawable != null) {
                mLeftIv.setImageDrawable(mLeftDrawable);
            }
        }

        if (TextUtils.isEmpty(mRightTitle) && mRightDrawable == null) {
            mRightGroup.setVisibility(GONE);
        } else {
            mRightGroup.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(mRightTitle)) {
                mRightTv.setText(mRightTitle);
            }

            if (mRightDrawable != null) {
                mRightIv.setImageDrawable(mRightDrawable);
            }
        }

        // Listeners go on hidden groups too, so a group shown later through setShowLeft or
        // setShowRight is clickable at once.
        mLeftGroup.setOnClickListener(this);
        mRightGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two groups get this listener, so only their ids reach this method.
        switch (v.getId()) {
            case R.id.group_left :
                // With no left listener the Context is cast to Activity, so a non-Activity Context
                // throws ClassCastException here.
                if (mLeftOnClickListener == null) {
                    ((Activity)mContext).finish();
                } else {
                    mLeftOnClickListener.onClick(v);
                }
                break;

            case R.id.group_right :
                if (mRightOnClickListener != null) {
                    mRightOnClickListener.onClick(v);
                }
                break;
        }
    }

    /**
     * Hides the right text and icon and appends the view to the group; each call adds another
     * view. Group visibility is unchanged, so with no right text or icon set it stays hidden until
     * setShowRight(VISIBLE).
     */
    public void setCustomRightView(View view){
        mRightTv.setVisibility(GONE);
        mRightIv.setVisibility(GONE);
        mRightGroup.addView(view);
    }

    public void setLeftOnClickListener(View.OnClickListener l) {
        mLeftOnClickListener = l;
    }

    public void setRightOnClickListener(View.OnClickListener l) {
        mRightOnClickListener = l;
    }

    /**
     * Changes the text only; a group hidden at construction stays hidden until setShowLeft makes
     * it visible.
     */
    public void setLeftText(CharSequence text) {
        mLeftTv.setText(text);
    }

    public void setRightText(CharSequence text) {
        mRightTv.setText(text);
    }

    public void setTiteText(CharSequence text) {
        mCenterTv.setText(text);
    }

    /**
     * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole left group, text and icon
     * together.
     */
    public void setShowLeft(int visibility) {
        mLeftGroup.setVisibility(visibility);
    }

    public void setShowRight(int visibility) {
        mRightGroup.setVisibility(visibility);
    }

}
