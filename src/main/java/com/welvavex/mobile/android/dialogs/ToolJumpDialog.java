/*
 * Shows a grid of tool icons and records which tool the user picks. The icons, activity class
 * names, preconditions and display names come from parallel resource arrays, with tools named in
 * the jump-exceptions array left out. Tapping a cell stores that tool's activity name,
 * precondition and array index, then dismisses the dialog. Callers read the getters once the
 * dialog is gone.
 */
package com.welvavex.mobile.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;

import java.util.ArrayList;
import java.util.HashSet;

public class ToolJumpDialog extends Dialog {
	private String activityName;
	private int precondition;
	/**
	 * Stays -1 until a tool is tapped, so a dismissal without a choice (for example via back)
	 * leaves -1, a null activity name and a precondition of 0.
	 */
	private int position = -1;
	protected View toolView;
	protected ViewGroup toolViewLayout;

	public ToolJumpDialog(Context context) {
		super(context, R.style.DefaultDialogTheme);
	}
	
	public String getActivityName(){
		return activityName;
	}
	
	public int getPrecondition(){
		return precondition;
	}
	
	public int getPosition(){
		return position;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before any content is set, so this call comes
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_jump);

		GridView toolsGridView = (GridView)findViewById(R.id.ToolsView);
		ToolsAdapter toolsAdapter = new ToolsAdapter(getContext(), toolActionItems(getContext()));
		toolsGridView.setAdapter(toolsAdapter);	
	}
	
	/**
	 * Builds one item per icon-array entry. The icon array's length drives the loop, so the class,
	 * name and precondition arrays are read at the same index and must share its order.
	 */
	private ArrayList<ActionBarItem> toolActionItems(Context context)
	{
		CharSequence[] toolNames = context.getResources().getTextArray(R.array.tool_names);
		CharSequence[] extras = context.getResources().getTextArray(R.array.jump_exceptions);
		// The set gives constant-time lookups by tool name when filtering below.
		HashSet<String> exceptionSet = new HashSet<String>(5);
		for(int i =0 ; i < extras.length; i++){
			exceptionSet.add(extras[i].toString());
		}

		TypedArray toolIconArray = context.getResources().obtainTypedArray(R.array.tool_icons);
		int[] icons = new int[toolIconArray.length()];
		for (int index = 0; index < toolIconArray.length(); index++) {
			icons[index] = toolIconArray.getResourceId(index, 0);
        }
		CharSequence[] classes = context.getResources().getTextArray(R.array.tool_classes);
		int[] preconditions = context.getResources().getIntArray(R.array.tool_preconditions);

		
		ArrayList<ActionBarItem> itemLabels = new ArrayList<ActionBarItem>(4);

		for (int index = 0; index < toolIconArray.length(); index++) {
			final String tmpActivityName = classes[index].toString();
			// The precondition array is used only when it has exactly as many entries as the class
			// array. For example, with 3 preconditions and 4 classes, every tool gets 0.
			final int tmpPrecondition = preconditions.length == classes.length ? preconditions[index] : 0;
			int icon = toolIconArray.getResourceId(index, 0);
			// An empty tool-name array turns filtering off, so every tool is kept.
			if(toolNames.length <= 0 || !exceptionSet.contains(toolNames[index].toString())){
			    // The captured value is the index into the resource arrays, not the grid position.
			    // If tool 1 is excluded, grid cell 1 shows tool 2 and reports position 2.
			    final int idx = index;
			    itemLabels.add(new ActionBarItem(icon, null, new ActionBarItem.ItemAction() {
				    
				    @Override
				    public void action(PopupActionBar invoker) {
					    	activityName = tmpActivityName;
					    	precondition = tmpPrecondition;
					    	position = idx;
					    	// The fields are set before dismissing, so a dismiss listener can
					    	// already read the choice through the getters.
					    	dismiss();
	    		    	
				    }
			    }));
			}
		}
		// The typed array is released only after the last resource id has been read from it.
		toolIconArray.recycle();
		return itemLabels;
	}
	
	/**
	 * Adapts the filtered item list to the grid. Both the icon and the optional label run the
	 * item's action, which stores the choice and dismisses the dialog.
	 */
	private class ToolsAdapter extends BaseAdapter {
		ArrayList<ActionBarItem> items;
		
        private LayoutInflater inflater;
		public ToolsAdapter(Context context, ArrayList<ActionBarItem> itemActions)
		{
			items = itemActions;
			inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
			
		}

		@Override
		public int getCount() 
		{
			return items.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        View rowView = convertView;
	        if (rowView == null)
	        {
	        	// A new cell is inflated only when the grid has no recycled view to reuse.
	        	rowView = inflater.inflate(R.layout.tool_grid_item, null);
	        }	

	        ImageButton view =(ImageButton)rowView.findViewById(R.id.ToolImage);
			// The label gets text and a click handler only for items that carry one.
			if(items.get(position).getItemLabel() != null){
				TextView label = (TextView)rowView.findViewById(R.id.ToolLabel);
				label.setText(items.get(position).getItemLabel());
				label.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						items.get(position).getItemAction().action(null);
						
					}
				});
			}
			
			// The tint is cleared before the icon is shown, so the drawable appears with its own
			// colours.
			Drawable d = getContext().getResources().getDrawable(items.get(position).getIconResource());
			if(d != null){
				d.setColorFilter(null);
				view.setImageDrawable(d);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					items.get(position).getItemAction().action(null);
				}
			});

			return rowView;
		}
	}
}
