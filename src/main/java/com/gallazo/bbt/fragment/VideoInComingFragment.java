/*
 * Shows the incoming video call screen: the caller's number from the fragment arguments, a
 * spinning image, and answer and hang-up buttons that call into SipService. The rotation is built
 * in onCreateView through init. It is started in onStart and cancelled in onStop, so it runs only
 * while the fragment is visible.
 */
package com.gallazo.bbt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.service.SipService;

/**
 * <strong>视频来电页面</strong><br>
 */
public class VideoInComingFragment extends Fragment {

    /** 来电者显示 */
    private TextView mCallerTv = null;
    /** 挂断 */
    private ImageButton mHangupBtn = null;
    /** 接听 */
    private ImageButton mAnswerBtn = null;
    /** 转圈 */
    private ImageView mTurnIv = null;
    /** 来电者 */
    private String mCaller = "";
    /** 旋转动画 */
    private RotateAnimation mAnimation = null;

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates with a null root, so layout params on the layout's root element are not
        // resolved against the container.
        View view = inflater.inflate(R.layout.callincoming_fragment,null);
        // Needs an arguments Bundle set before the fragment is shown; without one getArguments()
        // returns null and this throws. A missing "phone" key leaves mCaller null.
        mCaller = getArguments().getString("phone");
        init(view);
        return view;
    }

    /**
     * Initialize the page
     *
     * @param view
     */
    private void init(View view) {
        mCallerTv = (TextView)view.findViewById(R.id.tv_caller);
        // Uses mCaller, so it must be read from the arguments before init runs.
        mCallerTv.setText(mCaller);
        mHangupBtn = (ImageButton)view.findViewById(R.id.btn_hangup);
        mHangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ends the call first, then closes the whole host activity, not just this
                // fragment.
                SipService.instance().hangup();
                getActivity().finish();
            }
        });
        mAnswerBtn = (ImageButton)view.findViewById(R.id.btn_answer);
        mAnswerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only answers the call; the activity stays open, and any move to another screen
                // is left to other code.
                SipService.instance().answerCall(true);
            }
        });
        // Rotates a full turn around the view's centre (0.5 of its own width and height).
        mAnimation = new RotateAnimation(0f,360f, Animation.RELATIVE_TO_SELF,0.5f,
                Animation.RELATIVE_TO_SELF,0.5f);
        // One turn every 3000 ms, repeated with no end until cancelled.
        mAnimation.setDuration(3000);
        mAnimation.setRepeatCount(Animation.INFINITE);
        mTurnIv = (ImageView)view.findViewById(R.id.iv_turn);
        // Attaching the animation does not start it; onStart does that.
        mTurnIv.setAnimation(mAnimation);
    }

    @Override
    public void onStart() {
        super.onStart();
        // mAnimation is created in onCreateView, which runs before onStart, so it is never null
        // here. It restarts each time the fragment becomes visible.
        mAnimation.startNow();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the endless rotation while the screen is hidden; onStart starts it again.
        mAnimation.cancel();
    }
}
