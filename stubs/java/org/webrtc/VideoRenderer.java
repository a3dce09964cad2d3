// Stand-in for the WebRTC library's org.webrtc.VideoRenderer, which no registry serves: only the
// members this app calls. nativeVideoRenderer is a plain handle number that the VoIP engine is given
// as its remote window; no frames are drawn.
package org.webrtc;

public class VideoRenderer {

	/**
	 * Where decoded frames would go.
	 */
	public interface Callbacks {
	}

	private static long sNextHandle = 1;

	public long nativeVideoRenderer;

	public VideoRenderer(Callbacks callbacks) {
		synchronized (VideoRenderer.class) {
			nativeVideoRenderer = sNextHandle++;
		}
	}

	public void dispose() {
		// Only the handle is zeroed; the library's dispose also frees the native renderer behind
		// it.
		nativeVideoRenderer = 0;
	}

}
