/*
 * A full-screen pager over the image URLs passed in the bundle extra, opened at the given index.
 * Each page is a new ImageView that the shared image loader fills asynchronously. A page's view is
 * removed from the container when the pager discards it.
 */
package com.gallazo.bbt.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gallazo.bbt.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** 左右翻看分享的图片，bundle: urls, index */
public class ViewPagerActivity extends BaseActivity {

	private ArrayList<String> mUrls = null;
	/**
	 * Built once and shared by all pages, so every URL goes through the memory and disk caches and
	 * EXIF orientation is honoured.
	 */
	private DisplayImageOptions mOptions = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_pager);

		Bundle bundle = getIntent().getBundleExtra("bundle");
		mUrls = bundle.getStringArrayList("urls");
		mOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
		viewPager.setAdapter(new PicPagerAdapter());
		// Called after setAdapter so the pager already knows how many pages there are. A missing
		// index reads as 0, which is the first image.
		viewPager.setCurrentItem(bundle.getInt("index"));
	}

	private class PicPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so an identity comparison is enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(ViewPagerActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageLoader.getInstance().displayImage(mUrls.get(position), iv, mOptions);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view here pairs with the addView in instantiateItem.
			container.removeView((View) object);
		}
	}
}
