// Stand-in for the WebRTC library's org.webrtc.videoengine.VideoCaptureAndroid, which no registry
// serves: only the member this app calls. It takes the surface for the camera preview and draws nothing
// (there is no camera capture here).
package org.webrtc.videoengine;

import android.view.SurfaceHolder;

public class VideoCaptureAndroid {

	public static synchronized void setLocalPreview(SurfaceHolder localPreview) {
	}

}
