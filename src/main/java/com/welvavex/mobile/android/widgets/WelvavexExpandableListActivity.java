/*
 * Shows a two-level list built from the parcelable items in the launching intent: each item
 * becomes a group row showing its name, with one child row per detail string, and both levels use
 * the same layout and text view. With no extras it shows a toast and closes. When the intent asks
 * for it, developer logs are cleared after the list is set up, and any failure there is swallowed
 * so the screen still opens.
 */
package com.welvavex.mobile.android.widgets;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.widget.ExpandableListAdapter;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WelvavexExpandableListActivity extends ExpandableListActivity {

	private static final String PROBLEM = "problem";
	public static final String EXTRA_LIST_ITEMS = "EXTRA_LIST_ITEMS";
	public static final String EXTRA_CLEAR_DEV_LOGS = "EXTRA_CLEAR_DEV_LOGS";
	private ExpandableListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b == null) {
			Toast.makeText(this, R.string.no_data_found, Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		boolean clearDevLogs = b.getBoolean(EXTRA_CLEAR_DEV_LOGS, false);
		ArrayList<ExpandableListItem> items = b
				.getParcelableArrayList(EXTRA_LIST_ITEMS);

		List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
		List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
		// Groups and children are filled in step, so index i in groupData matches index i in
		// childData, which is how SimpleExpandableListAdapter pairs a group with its children;
		// every row stores its text under the single PROBLEM key.
		for (int i = 0; i < items.size(); i++) {
			Map<String, String> nameMap = new HashMap<String, String>();
			groupData.add(nameMap);
			nameMap.put(PROBLEM, items.get(i).getName());
			List<Map<String, String>> children = new ArrayList<Map<String, String>>();
			for (String detail : items.get(i).getDetails()) {
				Map<String, String> curChildMap = new HashMap<String, String>();
				children.add(curChildMap);
				curChildMap.put(PROBLEM, detail);
			}
			childData.add(children);
		}
		// Set up our adapter
		mAdapter = new SimpleExpandableListAdapter(this, groupData,
				R.layout.expandable_problem_list_item,
				new String[] { PROBLEM }, new int[] { R.id.text },
				childData, R.layout.expandable_problem_list_item,
				new String[] { PROBLEM }, new int[] { R.id.text });
		setListAdapter(mAdapter);

		if (clearDevLogs) {
			try {
				// attempt to fix problem
				WelvavexBaseApplication.clearDevLogs();
			} catch (Throwable t) {
				// good enough
			}
		}
	}

}
