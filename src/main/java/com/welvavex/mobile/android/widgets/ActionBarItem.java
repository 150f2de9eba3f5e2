/*
 * Describes one entry of a PopupActionBar: an icon resource, an optional text label and a
 * callback. actionView builds the entry's view. It shows or removes the label, sets the icon, and
 * wires a click on the icon to the callback, passing in the bar the view was built for.
 */
package com.welvavex.mobile.android.widgets;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

public class ActionBarItem {

	public interface ItemAction {
		void action(PopupActionBar actionBar);
	}

	private final int iconResource;
	private final String itemLabel;
	private final ItemAction itemAction;
	

	public ActionBarItem(int iconResource, ItemAction itemAction) {
		this.iconResource = iconResource;
		this.itemAction = itemAction;
		itemLabel = null;
	}
	
	public ActionBarItem(int iconResource, String itemLabel, ItemAction itemAction) {
		this.iconResource = iconResource;
		this.itemAction = itemAction;
		this.itemLabel = itemLabel;
	}
	
	/**
	 * Inflates a new view on each call with no parent; the caller attaches it.
	 */
	View actionView(final PopupActionBar actionBar, LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.actionbar_item, null);
		TextView actionLabelView = (TextView) view.findViewById(R.id.ActionLabel);
		if (itemLabel != null) {
			actionLabelView.setVisibility(View.VISIBLE);
			actionLabelView.setText(itemLabel);
		} else {
			// GONE rather than INVISIBLE, so an icon-only item takes no room for its empty label.
			actionLabelView.setVisibility(View.GONE);
		}
		
		
		ImageView imageView = (ImageView) view.findViewById(R.id.ActionImage);
		imageView.setImageResource(iconResource);
		// Only the image reacts to clicks, and the callback receives the actionBar given to this
		// method.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
				itemAction.action(actionBar);
			}
		});
		return view;
	}

	public int getIconResource() {
		return iconResource;
	}
	
	public String getItemLabel() {
		return itemLabel;
	}

	public ItemAction getItemAction() {
		return itemAction;
	}
}
