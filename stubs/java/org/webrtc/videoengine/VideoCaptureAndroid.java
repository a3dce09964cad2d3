// Stand-in for the WebRTC library's org.webrtc.videoengine.VideoCaptureAndroid, which no registry
// serves: only the member this app calls. It keeps the surface that the camera preview is to use.
package org.webrtc.videoengine;

import android.view.SurfaceHolder;

public class VideoCaptureAndroid {

	private static SurfaceHolder sLocalPreview = null;

	public static synchronized void setLocalPreview(SurfaceHolder localPreview) {
		sLocalPreview = localPreview;
	}

}
