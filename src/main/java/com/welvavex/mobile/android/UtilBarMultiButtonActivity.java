package com.welvavex.mobile.android;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Util bar screen whose header has two more buttons, button1 and button2. Subclasses set their
 * look and visibility and override button1Clicked and button2Clicked.
 */
public abstract class UtilBarMultiButtonActivity extends UtilBarBaseActivity
{
	protected Button button1;
	protected Button button2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button1Clicked(v);
			}
		});
		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				button2Clicked(v);
			}
		});
	}

	@Override
	protected int baseLayout()
	{
		return R.layout.util_multi_base;
	}

	public void button1Clicked(View v)
	{
	}

	public void button2Clicked(View v)
	{
	}
}
