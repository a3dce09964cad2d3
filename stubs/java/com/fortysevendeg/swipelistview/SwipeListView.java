// Stand-in for SwipeListView (com.fortysevendeg.swipelistview), which no registry serves: only the members this app calls.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 作为普通列表使用：条目不滑动，各条目的按钮直接可点，因此没有打开的条目。
 */
public class SwipeListView extends ListView {

	/**
	 * The swipe settings in attrs are not read here, unlike the library's SwipeListView, which
	 * takes its swipe options from them.
	 */
	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 关闭滑开的条目：普通列表中没有。 */
	public void closeOpenedItems() {
	}

	/** 复用条目视图时复位其滑动状态：普通列表中无需复位。 */
	public void recycle(View convertView, int position) {
	}
}
