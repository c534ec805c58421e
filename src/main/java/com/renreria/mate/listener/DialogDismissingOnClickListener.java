package com.renreria.mate.listener;

import android.app.Dialog;
import android.view.View;

/**
 * Custom listener in order to dismiss the dialog when clicked.
 * */
public class DialogDismissingOnClickListener implements View.OnClickListener {
	
	private Dialog dialog;
	private View.OnClickListener delegate;
	
	/**
	 * Constructor
	 * 
	 * @param dialog to dismiss
	 * */
	public DialogDismissingOnClickListener(Dialog dialog) {
		this.dialog = dialog;
	}
	
	/**
	 * Constructor with custom click delegate to execute on click
	 * 
	 * @param dialog to dismiss
	 * @param delegate custom click delegate to execute on click
	 * */
	public DialogDismissingOnClickListener(Dialog dialog, View.OnClickListener delegate) {
		this.dialog = dialog;
		this.delegate = delegate;
	}

	@Override
	public void onClick(View v) {
		// The delegate runs before dismissal, so it still sees the open dialog. The one-argument
		// constructor leaves the delegate null, and then only dismissal happens.
		if (delegate != null) {
			delegate.onClick(v);
		}
		dialog.dismiss();
		// Drops both references after dismissing, so this listener no longer holds the dialog.
		dialog = null;
		delegate = null;
	}
}
