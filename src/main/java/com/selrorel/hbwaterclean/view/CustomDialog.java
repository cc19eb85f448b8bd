/*
 * Builds a title-less dialog from the dialog_custom layout. The Builder collects a title, an
 * optional content view and up to two button labels with listeners. create() inflates the layout,
 * fills the title, adds the content view to the dialog_content frame and passes each button to
 * bind. A button whose label was never set is hidden. A set button calls its listener with the
 * dialog and the matching BUTTON_POSITIVE or BUTTON_NEGATIVE code, or dismisses the dialog when
 * that listener is null.
 */
package com.selrorel.hbwaterclean.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrorel.hbwaterclean.R;

public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title, positiveText, negativeText;
		private View contentView;
		private DialogInterface.OnClickListener positiveListener, negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeText = text;
			this.negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The window feature has to be requested before setContentView; Android throws if a
			// feature is requested after content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_custom);
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			// Without a content view the frame stays empty. The view passed in must not already
			// have a parent, or addView throws.
			if (contentView != null) {
				((FrameLayout) dialog.findViewById(R.id.dialog_content)).addView(contentView);
			}
			bind(dialog, R.id.dialog_positive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
			bind(dialog, R.id.dialog_negative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		/**
		 * Only a null label hides the button, so an empty string still shows a blank button.
		 * listener, dialog and which are final so the click handler can capture them.
		 */
		private void bind(final Dialog dialog, int id, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			TextView button = (TextView) dialog.findViewById(id);
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}
