package com.welvavex.mobile.android.dialogs;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;

/**
 * Base for activities shown as dialogs with a left and a right button.
 */
public abstract class DialogActivity extends UtilBarBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		// Both calls come before super.onCreate(), which keeps them ahead of any content the base
		// class sets.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected int baseLayout() {
		return R.layout.util_dialog_base;
	}
	
	/**
	 * Set the text on the left hand button.
	 * @param buttonText
	 */
	public void setLeftText(String buttonText) {
		leftButton.setText(buttonText);
	}
	
	/**
	 * Set the text on the left hand button.
	 * @param buttonResource
	 */
	public void setLeftText(int buttonResource) {
		leftButton.setText(buttonResource);
	}
	
	/**
	 * Set the text on the right hand button.
	 * @param buttonText
	 */
	public void setRightText(String buttonText) {
		rightButton.setText(buttonText);
	}
	
	/**
	 * Set the text on the right hand button.
	 * @param buttonResource
	 */
	public void setRightText(int buttonResource) {
		rightButton.setText(buttonResource);
	}
	
	/**
	 * Called when the positive button is pushed.
	 * Set result to OK.
	 */
	@Override
	public void rightClicked(View view) {
		positiveButtonClicked();
	}
	
	protected void positiveButtonClicked() {
		// Unlike the negative path, this does not finish; subclasses finish after their own work.
		// Codes 2 and 3 match the positive and negative results of AlertDialogActivity.
		setResult(2);
	}
	
	/**
	 * Called when the negative button is pushed.
	 * Set result to not OK.
	 */
	@Override
	public void leftClicked(View view) {
		negativeButtonlicked();
	}
	
	protected void negativeButtonlicked() {
		setResult(3);
		finish();
	}

	@Override
	protected void setupUtilView() {
		super.setupUtilView();
		setupButtons();
	}
	
	/**
	 * Hook for subclasses, called once the util view is set up.
	 */
	protected void setupButtons() {}
}
