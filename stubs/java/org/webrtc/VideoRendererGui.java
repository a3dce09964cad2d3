// Stand-in for the WebRTC library's org.webrtc.VideoRendererGui, which no registry serves: only the
// members this app calls. It accepts the view and the renderers but draws nothing (there is no GL
// here, and the VoIP engine stand-in sends no frames).
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

	public enum ScalingType {
		SCALE_ASPECT_FIT
	}

	/**
	 * Renders into the given view; onReady runs once the view can take renderers, here at once.
	 */
	public static synchronized void setView(GLSurfaceView surface, Runnable onReady) {
		if (onReady != null) {
			onReady.run();
		}
	}

	/**
	 * A renderer for the area x, y, width, height of the view, in percent of its size.
	 */
	public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
			ScalingType scalingType, boolean mirror) {
		// No range check is made here; the library throws for percentages outside 0 to 100 and
		// when setView has not been called first.
		return new VideoRenderer.Callbacks() {
		};
	}

}
