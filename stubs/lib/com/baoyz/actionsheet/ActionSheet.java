/* Stand-in for the action-sheet library's ActionSheet (not served by any registry here): a DialogFragment whose Dialog holds one plain Button per title and a cancel Button, built in code. */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Builder.show() copies its settings into a new sheet and adds it with commitAllowingStateLoss
 * under the tag "actionSheet". Each title button reports its index and dismisses; only the first
 * click counts. The cancel button only dismisses. onDismiss reports to the listener once, with
 * isCancel true unless a title button was clicked first.
 */
public class ActionSheet extends DialogFragment {

	public interface ActionSheetListener {
		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private String mCancelTitle = "Cancel";
	private String[] mTitles = new String[0];
	private boolean mCancelableOnTouchOutside;
	private ActionSheetListener mListener;
	private boolean mButtonClicked;
	private boolean mDismissReported;

	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		return new Builder(fragmentManager);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles and listener are not saved; a sheet re-created by the system has nothing to show.
		if (mListener == null && savedInstanceState != null) {
			dismissAllowingStateLoss();
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < mTitles.length; i++) {
			final int index = i;
			Button button = new Button(context);
			button.setText(mTitles[i]);
			button.setOnClickListener(v -> {
				if (mButtonClicked) {
					return;
				}
				mButtonClicked = true;
				if (mListener != null) {
					mListener.onOtherButtonClick(ActionSheet.this, index);
				}
				dismissAllowingStateLoss();
			});
			layout.addView(button);
		}
		Button cancel = new Button(context);
		cancel.setText(mCancelTitle);
		cancel.setOnClickListener(v -> dismissAllowingStateLoss());
		layout.addView(cancel);

		Dialog dialog = new Dialog(context);
		dialog.setContentView(layout);
		dialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
		return dialog;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		super.onDismiss(dialog);
		if (!mDismissReported) {
			mDismissReported = true;
			if (mListener != null) {
				mListener.onDismiss(this, !mButtonClicked);
			}
		}
	}

	public static class Builder {
		private final FragmentManager mFragmentManager;
		private String mCancelTitle = "Cancel";
		private String[] mTitles = new String[0];
		private boolean mCancelableOnTouchOutside;
		private ActionSheetListener mListener;

		Builder(FragmentManager fragmentManager) {
			mFragmentManager = fragmentManager;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mTitles = titles == null ? new String[0] : titles.clone();
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public ActionSheet show() {
			ActionSheet sheet = new ActionSheet();
			sheet.mCancelTitle = mCancelTitle;
			sheet.mTitles = mTitles;
			sheet.mCancelableOnTouchOutside = mCancelableOnTouchOutside;
			sheet.mListener = mListener;
			mFragmentManager.beginTransaction().add(sheet, "actionSheet").commitAllowingStateLoss();
			return sheet;
		}
	}
}
