// Stand-in for MobTech's SMSSDK EventHandler (cn.smssdk), which no registry serves: only the members this app uses.
package cn.smssdk;

/** 短信验证结果回调 */
public class EventHandler {
	public void afterEvent(int event, int result, Object data) {
	}
}
