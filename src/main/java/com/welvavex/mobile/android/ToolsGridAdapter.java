package com.welvavex.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.welvavex.mobile.android.widgets.BadgableImageButton;
import com.welvavex.mobile.android.widgets.TouchInterceptedImageButton;

import java.util.ArrayList;

/**
 * Shows tools as pages, each a vertical LinearLayout of rows holding TOOLS_PER_ROW buttons. In
 * resource mode (icons set) tools come from xml arrays and launch the activities named in
 * tool_classes_main. In list mode (iconIds set) tools are added with addToolItem.
 */
public class ToolsGridAdapter extends BaseAdapter {
	private static String STORE_ITEM_DETAILS_CLASS_NAME = 
		"com.welvavex.mobile.android.store.StoreItemDetails";
	
	private Context context;
	private TypedArray icons;
	private CharSequence[] requiresConditionCheck;
	private ConditionChecker conditionChecker;
	private boolean toolChanged;
	private BadgableImageButton currentlySelectedTool;

	private final int TOOLS_PER_ROW = 3;
	private int rowCount;
	private int toolsPerPage;
	private CharSequence[] toolClassNames;
	private ArrayList<Integer> iconIds;
	private ArrayList<Integer> statusIconIds;
	private ArrayList<Object> onItemTouchListeners; 
	private int toolPadding = 8;

	/**
	 * Creates a ToolsGridAdapter from Context, and an array of icons in an xml array.
	 */
	public ToolsGridAdapter(Context context, int iconArrayResourceId) {
		this.context = context;
		// A zero id selects list mode. Only then are the three parallel lists created, so
		// addToolItem works only after this branch.
		if (iconArrayResourceId == 0) {
			iconIds = new ArrayList<Integer>();
			statusIconIds = new ArrayList<Integer>();
			onItemTouchListeners = new ArrayList<Object>();
		} else {
			icons = context.getResources().obtainTypedArray(iconArrayResourceId);
			toolClassNames = context.getResources().getTextArray(R.array.tool_classes_main);
			requiresConditionCheck = context.getResources().getTextArray(R.array.requires_condition_check);
		}

		// calculate screen height in density-independent units
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		// Screen height scaled to 160 dpi, e.g. 1920 px at 480 dpi gives 1920 * 160 / 480 = 640.
		float ydpi = metrics.heightPixels * DisplayMetrics.DENSITY_DEFAULT / metrics.ydpi;
		
		// The base row count is multiplied per 470 units of height: 640 rounds to 1, 1000 rounds
		// to 2. Heights under 235 round to 0, which the check below lifts to one row.
		rowCount = context.getResources().getInteger(R.integer.tool_grid_base_row_count) 
				* Math.round(ydpi / 470);
		if (rowCount == 0) {
			rowCount = 1;
		}
		
        // Padding grows with height above 640 but never drops below its current value: 960 gives
        // round(8 * 1.5) = 12.
        toolPadding = Math.max(toolPadding, Math.round(toolPadding * (ydpi / 640)));
        
		toolsPerPage =  rowCount * TOOLS_PER_ROW;
	}

	public ToolsGridAdapter(Context context) {
		this(context, 0);
	}
	
	/**
	 * Creates a ToolsGridAdapter from Context, an xml array of icons, and a ConditionChecker.
	 */
	public ToolsGridAdapter(Context context, int iconArrayResourceId, ConditionChecker conditionChecker) {
		this(context, iconArrayResourceId);
		this.conditionChecker = conditionChecker;
	}

	/**
	 * Add a tool icon that launches the given activity when clicked.
	 * @param iconResourceId The icon to display.
	 * @param activityClass The java class to launch when the icon is clicked.
	 * @return an int handle to refer to this icon.
	 */
	public int addToolItem(int iconResourceId, final Class<?> activityClass) {
		return addToolItem(iconResourceId, -1, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, activityClass);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Add a tool icon with a status icon and a listener.
	 * @param iconResourceId The icon to display.
	 * @param statusResourceId Status icon to display as a badge overlaying the main icon.
	 * Pass -1 for no status badge.
	 * @param onItemTouchListener An object implementing OnClickListener, OnLongClickListener, or OnTouchListener.
	 * @return an int handle to refer to this icon.
	 */
	public int addToolItem(int iconResourceId, int statusResourceId, Object onItemTouchListener) {
		// Returns the tool's index as its handle for setToolIcon and setBadgeResourceId. In
		// resource mode the call is reported and -1 is returned.
		if (iconIds != null) {
			iconIds.add(iconResourceId);
			statusIconIds.add(statusResourceId);
			onItemTouchListeners.add(onItemTouchListener);
			return iconIds.size() - 1;
		} else {
			WelvavexBaseApplication.notifyDeveloperIssue("ToolsGridAdapter",
				"To call addToolItem(), you should use the constructor ToolsGridAdapter(Context) instead",
				true);
			return -1;
		}
	}

	/**
	 * Set the main icon for a tool.
	 * @param toolResourceId The handle to the tool whose main icon you want to change.
	 * @param iconResourceId The new main icon to display as on the BadgableImageButton hosting the tool.
	 */
	public void setToolIcon(int toolResourceId, int iconResourceId) {
		// The handle must come from addToolItem, or ArrayList.set throws. This is ignored in
		// resource mode and shows only once getView rebuilds the page.
		if (iconIds != null) {
			iconIds.set(toolResourceId, iconResourceId);
		}
	}

	/**
	 * Set the status icon for a tool.
	 * @param toolResourceId The handle to the tool whose status icon you want to change.
	 * @param statusIconResourceId The new status icon to display as a badge on the tool.
	 */
	public void setBadgeResourceId(int toolResourceId, int statusIconResourceId) {
		if (statusIconIds != null) {
			statusIconIds.set(toolResourceId, statusIconResourceId);
		}
	}
	/**
	 * @return The total number of rows used for the grid.
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * The total number of tools, regardless of the number displayed per page.
	 */
	private int getSize() {
		// The icons array takes precedence, so in resource mode its length is the tool count.
		if (icons != null) {
			return icons.length();
		} else {
			return iconIds.size();
		}
	}

	/**
	 * Return a drawable image associated with the given index number.
	 * @param index A tool index, starting from 0, through getSize().
	 * @return The Drawable associated with this index.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getDrawable(int index) {
		if (icons != null) {
			return icons.getDrawable(index);
		} else {
			return context.getResources().getDrawable(iconIds.get(index));
		}
	}

	/**
	 * Return the status icon associated with the given index number.
	 * @param index A tool index, starting from 0, through getSize().
	 * @return The status Drawable for this index, or null if there is none.
	 */
	@SuppressWarnings("deprecation")
	private Drawable getStatusIcon(int index) {
		Drawable icon = null;
		if (statusIconIds != null && index < statusIconIds.size()) {
			int iconId = statusIconIds.get(index);
			// Any negative id, such as the -1 passed for no badge, leaves the tool without a
			// badge.
			if (iconId >= 0) {
				icon = context.getResources().getDrawable(statusIconIds.get(index));
			}
		}
		return icon;
	}

	/**
	 * Whether all tools fit on a single page.
	 */
	public boolean isOnePageOnly() {
		return (getSize() <= toolsPerPage);
	}

	/**
	 * Return the number of pages needed to show all tools.
	 */
	public int getCount() {
		// Pages are rounded up: 7 tools at 6 per page give 2 pages, and no tools give 0.
		double size = (double) getSize();
		double tpp = (double) toolsPerPage;
		return (int) Math.ceil(size / tpp);
	}

	public Object getItem(int index) {
		// Items are pages, so both the item and its id are the page index.
		return Integer.valueOf(index);
	}

	public long getItemId(int index) {
		return Integer.valueOf(index);
	}

	/**
	 * Set how much padding there is around the icons in each cell.
	 * @param padding The padding in pixels.
	 */
	public void setToolPadding(int padding) {
		toolPadding = padding;
	}

    /**
     * Pass a click event through to the last tool that was touched. 
     */
    public void toolClicked() {
        // Clicks the tool recorded by the last ACTION_DOWN on a tool. Does nothing once a touch
        // elsewhere on the page has cleared it.
        if (currentlySelectedTool != null) {
            currentlySelectedTool.performClick();
        }
    }

	/**
	 * Return a page of tools for the given position, containing each tile
	 * in a linear layout.
	 */
	public View getView(final int position, View container, ViewGroup parent) {
		LinearLayout result = null;

		// The page's buttons are rebuilt on every call, even when reusing the container.
		if (container != null && container instanceof LinearLayout) {
			result = (LinearLayout) container;
			result.removeAllViews();
		} else {
			result = new LinearLayout(context) { 
                @Override
                public void setPressed(boolean pressed) {
                    // Pressed state set on the page goes to the last touched tool instead, so that
                    // tool shows the highlight.
                    if (currentlySelectedTool != null) {
                        currentlySelectedTool.setPressed(pressed);
                    }
                }

                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // The tool's interceptor sets toolChanged on the same down event. If it is
                        // unset, the touch missed every tool and the selection is dropped.
                        // Resetting the flag makes each down event decide afresh.
                        if (!toolChanged) {
                            currentlySelectedTool = null;
                        }
                        toolChanged = false;
                    }
                    return false;
                }
			};
			result.setOrientation(LinearLayout.VERTICAL);
		}
        
		LinearLayout row = new LinearLayout(context);
        
		for (int i = 0; i < toolsPerPage; i++) {
			// toolsPerPage / rowCount equals TOOLS_PER_ROW, so a new row starts every three
			// buttons, beginning at i = 0.
			if (i % (toolsPerPage / rowCount) == 0) {
				// Make a new row
				row = new LinearLayout(context);
				row.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				row.setOrientation(LinearLayout.HORIZONTAL); 
				result.addView(row);
			}
			// Example: page 1 with 6 per page, slot 2, gives tool 8.
			final int toolIndex = (toolsPerPage * position) + i;
			final BadgableImageButton badgableButton = new BadgableImageButton(context);

			// Slots past the last tool get a real icon and stay INVISIBLE, so they keep a tool's
			// size and the last row stays aligned.
			if (toolIndex >= getSize()) {
				badgableButton.setBackground(getDrawable(0));
				badgableButton.setVisibility(View.INVISIBLE);
			} else {
				badgableButton.setBackground(getDrawable(toolIndex));
				badgableButton.setOnTouchEventInterceptor(new TouchInterceptedImageButton.OnTouchEventInterceptor() {

                    @Override
                    public boolean onTouchEvent(MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            currentlySelectedTool = badgableButton;
                            toolChanged = true;
                        }
                        return false;
                    }
				    
				});
				if (onItemTouchListeners != null) {
					Object obj = onItemTouchListeners.get(toolIndex);
					// Only the first matching interface is attached, in the order touch, click,
					// long click. An object implementing several gets only its touch listener.
					if (obj instanceof View.OnTouchListener) {
						badgableButton.setOnTouchListener((View.OnTouchListener)obj);
					} else if (obj instanceof View.OnClickListener) {
						badgableButton.setOnClickListener((View.OnClickListener)obj);
					} else if (obj instanceof View.OnLongClickListener) {
						badgableButton.setOnLongClickListener((View.OnLongClickListener)obj);
					}
				} else {
					badgableButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v){
							
							if (null == toolClassNames) {
								return;
							}
							
							// Parse toolClassName into target activity and arguments
							String[] separatedByAmpersand = toolClassNames[toolIndex]
									.toString().split("&");
							String activity = separatedByAmpersand[0];
							String[][] argsAndValues = null;
							// For each argument, put its name and value in the array
							for (int i = 1; i < separatedByAmpersand.length; i++) {
								if (argsAndValues == null) {
									argsAndValues = new String[2][separatedByAmpersand.length - 1];
								}
								String[] splitArg = separatedByAmpersand[i].split("=");
								argsAndValues[0][i - 1] = splitArg[0];
								argsAndValues[1][i - 1] = splitArg[1];
							}

							try {
								Intent intent = new Intent(context, Class.forName(activity));
								// Add each argument value as an extra
								if (activity.equals(STORE_ITEM_DETAILS_CLASS_NAME)) {
									intent.putExtra("eliteItem", context.getString(R.string.elite_membership));
									intent.putExtra("productId", Constants.InAppPurchase.IN_APP_PURCHASE_ELITE_1MO_PRODUCT_ID);
									intent.putExtra("productSku", "elitemonthly2");
									intent.putExtra("priceId", R.string.price_elite_yearly);
									intent.putExtra("eliteFeature", false);
								} else if (argsAndValues != null) {
									for (int i = 0; i < argsAndValues[0].length; i++) {
										// Parse to the correct type
										String value = argsAndValues[1][i];
										// Values are typed in order: exact lowercase true/false,
										// then int, then double, otherwise string. "2.5" becomes a
										// double.
										if ("true".equals(value) || "false".equals(value)) {
											intent.putExtra(argsAndValues[0][i],
											Boolean.parseBoolean(argsAndValues[1][i]));
										} else {
											try {
												intent.putExtra(argsAndValues[0][i],
												Integer.parseInt(argsAndValues[1][i]));
													// Parsing as an Integer successful
											} catch (NumberFormatException nfe) {
												try {
													intent.putExtra(argsAndValues[0][i],
														Double.parseDouble(argsAndValues[1][i]));
													// Parsing as Double successful
												} catch (NumberFormatException nfe2) {
													// Parsing as String
													intent.putExtra(argsAndValues[0][i], argsAndValues[1][i]);
												}
											}
										}
									}
								}
								// requiresConditionCheck is indexed by the same tool index; an
								// empty array turns checking off. The launch waits until the
								// checker sends a message to this handler, which runs on the
								// thread that handled the click. If no message is sent, nothing
								// starts.
								if (conditionChecker != null
										&& requiresConditionCheck.length > 0
										&& toBoolean(requiresConditionCheck[toolIndex].toString())) {
									
									Handler handler = new Handler(new Handler.Callback() {
										@Override
										public boolean handleMessage(Message msg) {
											context.startActivity(intent);
											return true;
										}});
									conditionChecker.checkConditions(handler);
								} else {
									context.startActivity(intent);
								}
							} catch (ClassNotFoundException e) {
								// An unknown class name only logs, and the click has no effect.
								e.printStackTrace();
							}
						}
					});
				}
			}
			// Padding is applied to placeholder slots too, so they match real tools in size.
			badgableButton.setPadding(toolPadding, toolPadding, toolPadding, toolPadding);
			Drawable statusIcon = getStatusIcon(toolIndex);
			if (null != statusIcon) {
				badgableButton.setBadgeBackground(statusIcon);
				badgableButton.setBadgeVisible(true);
			}
			row.setGravity(Gravity.CENTER);
			row.addView(badgableButton);
		}
		return result;
	}

	private boolean toBoolean(String toConvert) {
		// Case-insensitive, unlike the true/false test used for extras.
		return "true".equalsIgnoreCase(toConvert) ? true : false;
	}
}
