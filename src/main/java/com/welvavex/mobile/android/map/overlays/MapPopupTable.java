package com.welvavex.mobile.android.map.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.util.platlib.NameValue;

import java.util.ArrayList;

/**
 * A popup table used in the map view.
 *
 */
public class MapPopupTable
{
	private PopupWindow actionBarWindow;
	private int x;
	private int y;
	private String heading;
	private NameValue[] tableContent;
	private Context mContext;
	
	/**
	 * Everything, including the popup window, is built here, so show, dismiss and
	 * setOnClickListener can be called straight after construction. The rows are fixed once built.
	 */
	public MapPopupTable(Context context,
			 String heading,
			 NameValue[] tableContent){
		this.heading = heading;
		this.tableContent = tableContent;
		this.mContext = context;
		setup(context);
	}
	
	public void setOnClickListener(View.OnClickListener oc)
	{
		actionBarWindow.getContentView().setOnClickListener(oc);
	}
	
	/**
	 * Sets up the table of information.
	 * 
	 * @param context the context in which the map view interface operates
	 */
	private void setup(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context
		           .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The layout is inflated without a parent, so its size comes from the WRAP_CONTENT width
		// and height set on the popup below.
		View v = inflater.inflate(R.layout.popup_table, null);
		
		 TextView header = ((TextView)v.findViewById(R.id.txt_heading));
		 header.setVisibility(View.GONE);
		 
		 TableLayout table = (TableLayout)v.findViewById(R.id.table_content);
		 
		 if(tableContent != null && tableContent.length > 0)
		 {
				// With one entry the capacity is 0. That is fine because the list grows as names
				// are added.
				ArrayList<String> names = new ArrayList<String>(tableContent.length -1);
				
				// Skip entries whose name has already been added
				for(NameValue nv : tableContent)
				{
					String name = nv.name;
					// Only the first entry for each name gets a row, and later entries with the
					// same name are dropped even if their values differ. A null name also counts
					// once.
					if(names.contains(name) == false)
					{
						 TableRow row = new TableRow(context);
						 row.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								                  ViewGroup.LayoutParams.WRAP_CONTENT));
							// Create the fields
						 
						TextView fieldName = new TextView(context);
						fieldName.setText(name != null ? name.trim() : null);
						fieldName.setTextColor(Color.BLACK);
						fieldName.setPadding(5, 5, 5, 5);
						row.addView(fieldName);
						
						//creates and values 
						TextView fieldValue = new TextView(context);
						String value = nv.value;
						fieldValue.setText(value != null ? value.trim() : null);
						
						if(name != null)
						{
							// Names are compared against localised string resources, ignoring case
							// and surrounding spaces. Only the value cell is made clickable.
							if(name.trim().equalsIgnoreCase(mContext.getString(R.string.email)))
							{
								Linkify.addLinks(fieldValue, Linkify.EMAIL_ADDRESSES);
							}
							else if(name.trim().equalsIgnoreCase(mContext.getString(R.string.phone)))
							{
								Linkify.addLinks(fieldValue, Linkify.PHONE_NUMBERS);
							}
						}
			
						fieldValue.setTextColor(Color.BLACK);
						fieldValue.setPadding(5, 5, 5, 5);
						row.addView(fieldValue);
						
						// Add the record:
						table.addView(row, new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
								           ViewGroup.LayoutParams.WRAP_CONTENT));
			
						names.add(name);
					}
				}
		 }
		 else
		 {
			 // With null or empty content the table is hidden, so the popup shows only the rest of
			 // the layout.
			 table.setVisibility(View.GONE);
		 }
		 
		 actionBarWindow = new PopupWindow(context);
		 actionBarWindow.setContentView(v);
		 // PopupWindow needs a background drawable for outside touches and dismissal to behave.
		 actionBarWindow.setBackgroundDrawable(new
        BitmapDrawable(context.getResources()));
		 actionBarWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		 actionBarWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		 actionBarWindow.setTouchable(true);
		 actionBarWindow.setFocusable(true);
		 actionBarWindow.setClippingEnabled(false);
		 actionBarWindow.setOutsideTouchable(true);
		 actionBarWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		 actionBarWindow.setTouchInterceptor(new View.OnTouchListener()
		 {
			 public boolean onTouch(View v, MotionEvent event)
			 {
				 // Touches outside the popup close it and are consumed. All other touches pass
				 // through.
				 if(event.getAction() == MotionEvent.ACTION_OUTSIDE == true)
				 {
					 actionBarWindow.dismiss();
		              return true;
				 }
				 return false;
			 }
		 });
	}
	

	/**
	 * Dismisses the table popup.
	 *
	 */
	public void dismiss()
	{
		actionBarWindow.dismiss();
	}
	
	/**
	 * Updates the location of the table popup.
	 * 
	 * Used to indicate which marker the popup information is about.
	 *
	 */
	public void updatePosition()
	{
        // Centres the popup on x and puts its top 9/20 of its height above y. For example, a
        // 200x100 popup at (300,400) goes to (200,355). -1 keeps the current size.
        actionBarWindow.update(x - actionBarWindow.getContentView()
                .getWidth()/2,
        		y - (actionBarWindow.getContentView()
                      .getHeight() * 9) / 20,
                      - 1, - 1, true);
        actionBarWindow.getContentView().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the table popup on screen.
	 * 
	 * @param v the view whose layout determines where the popup appears relative to the marker
	 * @param x the x co-ordinate of the marker on the map view of interest
	 * @param y the y co-ordinate of the marker on the map view of interest
	 */
	public void show(View v, int x, int y)
	{
		this.x = x;
		this.y = y;
		// The size is unknown until after layout. The popup therefore starts invisible, and the
		// posted runnable moves it and then shows it.
		actionBarWindow.getContentView().setVisibility(View.INVISIBLE);
		actionBarWindow.showAtLocation(v,
				 Gravity.NO_GRAVITY,
				 x,
				 y);
		actionBarWindow.getContentView().post(new Runnable()
		{
			public void run()
			{
				updatePosition();
			}
		});
	}
}
