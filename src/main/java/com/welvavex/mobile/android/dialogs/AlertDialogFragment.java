/*
 * Shows a standard AlertDialog whose title, message and up to three buttons come from fields that
 * setters fill before the fragment is shown. onCreateDialog reads these fields, parses the title
 * or message with Html.fromHtml when its flag is set, and adds a button only when its label is
 * non-null. Each button runs its optional listener and then dismisses the fragment.
 * onSaveInstanceState stores the texts, flags and labels, and onCreate restores them before
 * onCreateDialog runs after recreation.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	private String title;
	private boolean titleInHTML;
	private String text;
	private boolean textInHTML;
	private String positiveButtonLabel;
	/**
	 * Listeners are not part of the saved state. After recreation they are null, and each button
	 * only dismisses.
	 */
	private DialogInterface.OnClickListener onPositiveButtonClickListener;
	private String negativeButtonLabel;
	private DialogInterface.OnClickListener onNegativeButtonClickListener;
	private String neutralButtonLabel;
	private DialogInterface.OnClickListener onNeutralButtonClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is null on first creation, so the values from the setters are kept. After
		// recreation, the saved values replace them.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			titleInHTML = savedInstanceState.getBoolean("titleInHTML");
			text = savedInstanceState.getString("text");
			textInHTML = savedInstanceState.getBoolean("textInHTML");
			positiveButtonLabel = savedInstanceState.getString("positiveButtonLabel");
			negativeButtonLabel = savedInstanceState.getString("negativeButtonLabel");
			neutralButtonLabel = savedInstanceState.getString("neutralButtonLabel");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putBoolean("titleInHTML", titleInHTML);
		outState.putString("text", text);
		outState.putBoolean("textInHTML", textInHTML);
		outState.putString("positiveButtonLabel", positiveButtonLabel);
		outState.putString("negativeButtonLabel", negativeButtonLabel);
		outState.putString("neutralButtonLabel", neutralButtonLabel);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// add title if exists
		if (title != null) {
			// The title is added only when it is non-null. The flag chooses between a Spanned from
			// Html.fromHtml and the plain string.
			if(titleInHTML) {
				builder.setTitle(Html.fromHtml(title));
			} else {
				builder.setTitle(title);
			}
		}
		
		// add text
		if(textInHTML) {
			// The message is set the same way as the title, but without a null check.
			builder.setMessage(Html.fromHtml(text));
		} else {
			builder.setMessage(text);
		}

		// add neutral button listener if exists
		if (neutralButtonLabel != null) {
			// The neutral button is added only when it has a label. Its listener is optional, and
			// the fragment is dismissed afterwards in both cases.
			builder.setNeutralButton(neutralButtonLabel	, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onNeutralButtonClickListener != null) {
						onNeutralButtonClickListener.onClick(dialog, which);
						dismiss();
					} else {
						dismiss();
					}
				}
			});
		}
		
		// add a positive button listener if exists
		if (positiveButtonLabel != null) {
			builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onPositiveButtonClickListener != null) {
						// The fragment dismisses itself only after the caller's listener returns.
						onPositiveButtonClickListener.onClick(dialog, which);
						dismiss();
					} else {
						dismiss();						
					}
				}
			});
		}

		// add a negative button listener if exists
		if (negativeButtonLabel != null) { 
			builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onNegativeButtonClickListener != null) {
						onNegativeButtonClickListener.onClick(dialog, which);
						dismiss();				
					} else {
						dismiss();							
					}
				}
			});
		}
		return builder.create();
	}

	/**
	 * Setters only take effect if called before onCreateDialog builds the dialog. Later calls do
	 * not change a dialog already shown.
	 */
	public void setText(String text, boolean textInHTML) {
		this.text = text;
		this.textInHTML = textInHTML;
	}

	public void setTitle(String title, boolean titleInHTML) {
		this.title = title;
		this.titleInHTML = titleInHTML;
	}

	public void setPositiveButtonLabel(String positiveButtonLabel, DialogInterface.OnClickListener onPositiveButtonClickListener) {
		this.positiveButtonLabel = positiveButtonLabel;
		this.onPositiveButtonClickListener = onPositiveButtonClickListener;
	}

	public void setNeutralButtonLabel(String neutralButtonLabel, DialogInterface.OnClickListener onNeutralButtonClickListener) {
		this.neutralButtonLabel = neutralButtonLabel;
		this.onNeutralButtonClickListener = onNeutralButtonClickListener;
	}

	public void setNegativeButtonLabel(String negativeButtonLabel, DialogInterface.OnClickListener onNegativeButtonClickListener) {
		this.negativeButtonLabel = negativeButtonLabel;
		this.onNegativeButtonClickListener = onNegativeButtonClickListener;
	}	
}
