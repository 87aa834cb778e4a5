package com.talvovia.icookie.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.talvovia.icookie.R;

/**
 * 
 * 加载的进度对话框
 * 
 */
public class LoadingDialog extends Dialog
{
	public LoadingDialog(Context context)
	{
		super(context, R.style.progress_dialog);
	}
	
	public static LoadingDialog showProgress(Context context, CharSequence title)
	{
		return showProgress(context, title, false);
	}

	/**
	 * The cancelable flag only decides whether the dialog can be cancelled. The dialog is
	 * already showing when returned, and the caller must dismiss it.
	 */
	public static LoadingDialog showProgress(Context context, CharSequence title, boolean cancelable)
	{
		LoadingDialog dialog = new LoadingDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		ProgressBar bar = new ProgressBar(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.addContentView(bar, lp);
		dialog.show();
		return dialog;
	}
}
