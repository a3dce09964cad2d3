/*
 * Shows the number being called, taken from the phone argument, while an outgoing call waits to be
 * answered. The hang-up button ends the call through SipService and finishes the activity. onStop
 * releases the camera held by the VideoSurfaceView, if it has one.
 */
package com.gallazo.bbt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gallazo.bbt.R;
import com.gallazo.bbt.service.SipService;
import com.gallazo.bbt.view.VideoSurfaceView;

/**
 * 呼叫时等待接听界面
 */

public class VideoWaitFragment extends Fragment {
    private TextView mCalledTv = null;
    private ImageButton mHangupBtn = null;
    private VideoSurfaceView mVideoSurfaceView;

    private String mCalled = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calloutgoing_fragment, null);
        // The phone argument must be present, because getArguments() is dereferenced here.
        mCalled = getArguments().getString("phone");
        init(view);
        return view;
    }

    private void init(View view) {
        mCalledTv = (TextView) view.findViewById(R.id.tv_called);
        mCalledTv.setText(mCalled);
        mHangupBtn = (ImageButton) view.findViewById(R.id.btn_hangup);
        mHangupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SipService.instance().hangup();
                getActivity().finish();
            }
        });

        mVideoSurfaceView =  (VideoSurfaceView) view.findViewById(R.id.surfaceview_video);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both checks skip the release when the view was never found or its camera was never
        // opened.
        if (mVideoSurfaceView != null && mVideoSurfaceView.camera != null) {
            mVideoSurfaceView.camera.release();
        }
    }
}
