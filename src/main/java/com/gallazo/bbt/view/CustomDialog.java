/*
 * A dialog with no system title, laid out from dialog_custom. The Builder collects an optional
 * title, content view and two optional buttons. create() inflates the layout, hides every part
 * left unset, and wires each shown button to call its listener with the dialog and the matching
 * DialogInterface button constant.
 */
package com.gallazo.bbt.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gallazo.bbt.R;

/**
 * 自定义对话框：标题、内容视图和两个按钮，未设置的部分不显示。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		// Has to run before create() calls setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private Context mContext;
		/**
		 * Holds string resource ids. 0 means unset, and create() uses that to hide the title or a
		 * button.
		 */
		private int mTitle;
		/**
		 * Added into the dialog_content container. A view can have only one parent, so one view
		 * cannot serve two dialogs created from this builder.
		 */
		private View mContentView;
		private int mPositiveText;
		private int mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int title) {
			mTitle = title;
			return this;
		}

		public Builder setContentView(View v) {
			mContentView = v;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(mContext);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom, null);
			TextView title = (TextView) layout.findViewById(R.id.dialog_title);
			if (mTitle != 0) {
				title.setText(mTitle);
			} else {
				title.setVisibility(View.GONE);
			}
			if (mContentView != null) {
				((ViewGroup) layout.findViewById(R.id.dialog_content)).addView(mContentView);
			}
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_positive), mPositiveText,
					mPositiveListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.dialog_negative), mNegativeText,
					mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
			// When neither button is set, the whole button row is hidden, not just the two
			// buttons.
			if (mPositiveText == 0 && mNegativeText == 0) {
				layout.findViewById(R.id.dialog_buttons).setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		private void setButton(final CustomDialog dialog, Button btn, int text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == 0) {
				btn.setVisibility(View.GONE);
				return;
			}
			btn.setText(text);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is not dismissed here, so a listener that wants the dialog closed
					// has to call dismiss itself.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
