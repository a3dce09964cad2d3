/*
 * Process-wide setup that runs once when the app process starts. It gives the shared image loader
 * its default configuration and starts the push service before any activity is created.
 */
package com.gallazo.bbt;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 图片加载器在使用前必须初始化
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 推送服务启动后把注册 id 广播给 MyReceiver，MainActivity 再上报
		JPushInterface.init(this);
	}
}
