package com.welvavex.mobile.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android's launcher does: the MAIN/LAUNCHER activity of the manifest, in the manifest's
 * Application. It grants the permissions that a screen asks for, follows the activities that the app starts by
 * itself (a result goes back to the screen that asked for it, an intent to reorder to the front brings the open
 * screen of its class to the top), runs the services that the app starts and prints each screen (texts, buttons and
 * their state) with a PNG of it under the build folder's launch/. -Dlaunch.clicks=id,id then taps views of the
 * screen on top, by id name (or exact text), one after the other; a screen without history closes once another
 * covers it. Its name is no test name: run it with
 * {@code mvn -q test -Dtest=LaunchApp} (BP) or {@code mvn -q -Ptnp test -Dtest=LaunchApp} (TNP).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {

	/** The activities of the task, the one on top last, with the requests that started them. */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
	/** For each activity of the task, the one that started it (null: the launcher). */
	private final List<Activity> requesters = new ArrayList<>();
	/** The activities started and not opened yet, with the activities that started them. */
	private final List<ShadowActivity.IntentForResult> pending = new ArrayList<>();
	private final List<Activity> pendingRequesters = new ArrayList<>();
	/** The services that run, each created once and started with each intent for it, until it is stopped. */
	private final Map<ComponentName, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private int startId;
	/** Every activity created so far, in order. */
	public final List<Activity> created = new ArrayList<>();
	/** False: print nothing, save no PNG (for tests). */
	public boolean show = true;
	/** The permission requests answered and the toasts printed, each once. */
	private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());
	private final File dir = new File(System.getProperty("launch.dir", "target/launch"));
	private int screens;

	@Test
	public void launch() throws Exception {
		start();
		for (String id : System.getProperty("launch.clicks", "").split(",")) {
			if (!id.trim().isEmpty()) {
				click(id.trim());
			}
		}
	}

	/**
	 * Starts the app from its launcher activity (the screenshots of an earlier start deleted) and follows it until its
	 * background requests have run out; returns the activity on top.
	 */
	public Activity start() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		log("== " + app.getClass().getName() + " (package " + app.getPackageName() + "), launcher activity "
				+ launch.getComponent().getClassName());
		// the place search's library keeps its own server setting: the same server as the app's (config.properties)
		String geoNames = "http://" + com.welvavex.mobile.config.ConfigurationManager.serverUrl.get();
		org.geonames.WebService.setGeoNamesServer(geoNames);
		org.geonames.WebService.setGeoNamesServerFailover(geoNames);
		File[] earlier = show ? dir.listFiles() : null;
		for (int i = 0; earlier != null && i < earlier.length; i++) {
			earlier[i].delete();
		}
		open(new ShadowActivity.IntentForResult(launch, -1, null), null);
		follow();
		AppTestSupport.settle();
		follow();
		return top();
	}

	/**
	 * Taps the view with this id name (or else this exact text or description) on the dialog or the screen on top, or
	 * item N of that list with "id#N", or types into it with "id=text"; then lets the app's background requests run
	 * out and follows the app. A tap on a row of a list is a tap on that item of the list.
	 */
	public void click(String idName) throws Exception {
		String typed = idName.contains("=") ? idName.substring(idName.indexOf('=') + 1) : null;
		idName = typed == null ? idName : idName.substring(0, idName.indexOf('='));
		int item = typed == null && idName.matches(".+#\\d+") ? Integer.parseInt(idName.substring(idName.lastIndexOf('#') + 1)) : -1;
		idName = item < 0 ? idName : idName.substring(0, idName.lastIndexOf('#'));
		Activity top = top();
		if (top == null) {
			return;
		}
		Dialog dialog = dialogOf(top);
		View root = dialog != null ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
		View view = null;
		// the app's id of this name, else Android's
		for (String owner : new String[] { top.getPackageName(), "android" }) {
			int id = top.getResources().getIdentifier(idName, "id", owner);
			if (view == null && id != 0) {
				view = root.findViewById(id) != null ? root.findViewById(id) : top.findViewById(id);
			}
		}
		// a view without an id: the first one showing exactly this text or described by it, the lists scrolled down to it
		view = view == null ? withText(root, idName) : view;
		ArrayList<View> lists = new ArrayList<>();
		collectLists(root, lists);
		for (View list : lists) {
			for (int position = 0; view == null && position < ((AdapterView<?>) list).getCount(); position++) {
				((AdapterView<?>) list).setSelection(position);
				idle();
				view = withText(root, idName);
			}
		}
		if (view == null) {
			log("== No view #" + idName + " on " + top.getClass().getSimpleName());
			return;
		}
		if (typed != null) {
			log("== Type \"" + typed + "\" into #" + idName);
			((TextView) view).setText(typed);
			return;
		}
		int before = screens;
		View row = view;
		while (item < 0 && !row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		if (item >= 0 || row.getParent() instanceof AdapterView) {
			AdapterView<?> list = item >= 0 ? (AdapterView<?>) view : (AdapterView<?>) row.getParent();
			int position = item >= 0 ? item : list.getPositionForView(row);
			log("== Tap on item " + position + " of #" + idName);
			list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		} else {
			log("== Tap on #" + idName);
			view.performClick();
		}
		idle();
		AppTestSupport.settle();
		// what the app's own threads post meanwhile: until the main thread has had nothing to do for half a second
		for (int quiet = 0, wait = 0; quiet < 5 && wait < 30; wait++) {
			Thread.sleep(100);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			idle();
		}
		follow();
		if (screens == before) {
			print(top());
		}
	}

	/** The view that shows exactly this text or is described by it (a clickable one first), or null. */
	private static View withText(View root, String text) {
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		View view = null;
		for (View candidate : found) {
			boolean exact = text.contentEquals(candidate.getContentDescription() == null ? "" : candidate.getContentDescription())
					|| candidate instanceof TextView && text.contentEquals(((TextView) candidate).getText());
			if (exact && (view == null || !view.isClickable() && candidate.isClickable())) {
				view = candidate;
			}
		}
		return view;
	}

	/** Adds the lists (adapter views) among this view and its children. */
	private static void collectLists(View view, List<View> lists) {
		if (view instanceof AdapterView) {
			lists.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectLists(((ViewGroup) view).getChildAt(i), lists);
			}
		}
	}

	/** The first activity of this class created so far, or null. */
	public <T extends Activity> T createdOf(Class<T> type) {
		return created.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	/** The activity on top of the task, or null. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates and shows the activity of this request on top of the task; with FLAG_ACTIVITY_REORDER_TO_FRONT an open
	 * activity of its class is brought to the top instead, with the new intent.
	 */
	@SuppressWarnings("unchecked")
	private void open(ShadowActivity.IntentForResult request, Activity requester) throws Exception {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity below = top();
		if (below != null) {
			stack.get(stack.size() - 1).pause();
		}
		for (int i = 0; i < stack.size() && (request.intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0; i++) {
			if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
				ActivityController<? extends Activity> open = stack.remove(i);
				stack.add(open);
				requests.add(requests.remove(i));
				requesters.add(requesters.remove(i));
				open.newIntent(request.intent).resume();
				idle();
				collect(open.get());
				log("== " + cls.getSimpleName() + " brought to the front");
				print(open.get());
				return;
			}
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, request.intent);
		if (request.requestCode >= 0 && requester != null) {
			shadowOf(controller.get()).setCallingPackage(requester.getPackageName());
		}
		stack.add(controller);
		requests.add(request);
		requesters.add(requester);
		controller.setup();
		idle();
		collect(controller.get());
		created.add(controller.get());
		// a screen without history is left as soon as another one covers it
		if (below != null && (below.getPackageManager().getActivityInfo(below.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY) != 0) {
			below.finish();
		}
		print(controller.get());
	}

	/**
	 * Grants what the screen on top asks for, runs the services started meanwhile, opens the activities started
	 * meanwhile and closes the finished ones, until nothing changes (for a test that acts on the app directly).
	 */
	public void follow() throws Exception {
		for (boolean changed = true; changed; ) {
			changed = runServices();
			Activity top = top();
			ShadowActivity shadow = shadowOf(top);
			ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
			if (asked != null && handled.add(asked)) {
				log("== " + top.getClass().getSimpleName() + " asks for " + Arrays.toString(asked.requestedPermissions)
						+ ": granted");
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
				int[] results = new int[asked.requestedPermissions.length];
				Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
				top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
				idle();
				changed = true;
			}
			// what was started since by a tap or by background work: started by the screen on top
			collect(top);
			while (!pending.isEmpty()) {
				ShadowActivity.IntentForResult next = pending.remove(0);
				Activity requester = pendingRequesters.remove(0);
				if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
					continue;
				}
				if (next.intent.getComponent() == null
						|| !RuntimeEnvironment.getApplication().getPackageName().equals(next.intent.getComponent().getPackageName())) {
					log("== Started outside the app: " + next.intent);
					continue;
				}
				open(next, requester);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity activity = stack.get(i).get();
				if (!activity.isFinishing()) {
					continue;
				}
				boolean wasTop = i == stack.size() - 1;
				ActivityController<? extends Activity> controller = stack.remove(i);
				if (wasTop) {
					controller.pause();
				}
				controller.stop().destroy();
				ShadowActivity.IntentForResult request = requests.remove(i);
				Activity requester = requesters.remove(i);
				log("== " + activity.getClass().getSimpleName() + " finished");
				if (request.requestCode >= 0 && requester != null && !requester.isDestroyed()) {
					ShadowActivity finished = shadowOf(activity);
					shadowOf(requester).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
					idle();
					collect(requester);
				}
				if (wasTop && i > 0 && !top().isFinishing()) {
					stack.get(stack.size() - 1).resume();
					idle();
					collect(top());
					print(top());
				}
				changed = true;
				break;
			}
			if (stack.isEmpty()) {
				log("== The app has no screen left");
				return;
			}
		}
	}

	/**
	 * Takes the activities started since the last call (Robolectric keeps one list for the whole app) as started by
	 * this activity, in the order in which they were started.
	 */
	private void collect(Activity requester) {
		int at = pending.size();
		// Robolectric hands out the started activities last first
		for (ShadowActivity.IntentForResult next; (next = shadowOf(requester).getNextStartedActivityForResult()) != null; ) {
			shadowOf(requester).getNextStartedActivity();
			pending.add(at, next);
			pendingRequesters.add(at, requester);
		}
	}

	/**
	 * Destroys the services stopped meanwhile, then creates each service started meanwhile that does not run yet and
	 * hands it the intent; true if one was started.
	 */
	@SuppressWarnings("unchecked")
	private boolean runServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
			ServiceController<? extends Service> controller = services.remove(stopped.getComponent());
			if (controller != null) {
				controller.destroy();
			}
		}
		for (Iterator<ServiceController<? extends Service>> running = services.values().iterator(); running.hasNext(); ) {
			ServiceController<? extends Service> controller = running.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				running.remove();
			}
		}
		boolean started = false;
		for (Intent next; (next = app.getNextStartedService()) != null; started = true) {
			ServiceController<? extends Service> controller = services.get(next.getComponent());
			if (controller == null) {
				try {
					controller = Robolectric.buildService((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(next.getComponent(), controller);
				log("== Service " + next.getComponent().getShortClassName() + " runs");
			}
			controller.withIntent(next).startCommand(0, ++startId);
			idle();
		}
		return started;
	}

	private void log(String line) {
		if (show) {
			System.out.println(line);
		}
	}

	/** Prints what the activity and its dialog show, and saves a PNG of the activity. */
	private void print(Activity activity) throws Exception {
		if (!show) {
			return;
		}
		CharSequence title = activity.getTitle();
		log("== Screen " + (++screens) + ": " + activity.getClass().getName() + " (title: " + title + ")");
		dump(activity.getWindow().getDecorView().findViewById(android.R.id.content), 1, activity.getResources());
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && handled.add(toast)) {
			log("  == Toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		Dialog dialog = dialogOf(activity);
		if (dialog != null) {
			log("  == Dialog " + dialog.getClass().getSimpleName());
			dump(dialog.getWindow().getDecorView(), 2, activity.getResources());
		}
		View root = activity.getWindow().getDecorView();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// the frames that follow while the screen asks to be drawn again, as on a phone (a map as its tiles arrive)
			for (int frame = 0, quiet = 0; frame < 20 && quiet < 3; frame++) {
				Thread.sleep(100);
				idle();
				quiet = root.isDirty() ? 0 : quiet + 1;
				if (quiet == 0) {
					root.draw(new Canvas(bitmap));
				}
			}
			File png = new File(dir, screens + "-" + activity.getClass().getSimpleName() + ".png");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			log("== Screenshot: " + png);
		}
	}

	/** The dialog that the activity shows, or null. */
	private static Dialog dialogOf(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		Context owner = dialog == null ? null : dialog.getContext();
		while (owner instanceof ContextWrapper && owner != activity) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return dialog != null && dialog.isShowing() && owner == activity ? dialog : null;
	}

	/** One line per view: its class, #id, "text" and state; hidden views are shown without their children. */
	private static void dump(View view, int depth, Resources res) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(res.getResourceEntryName(view.getId()));
			} catch (Resources.NotFoundException e) {
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		line.append(view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " [gone]" : " [invisible]");
		line.append(view.isEnabled() ? "" : " [disabled]");
		line.append(view instanceof Checkable ? ((Checkable) view).isChecked() ? " [checked]" : " [unchecked]" : "");
		line.append(view.isClickable() && view.getVisibility() == View.VISIBLE ? " [clickable]" : "");
		System.out.println(line);
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), depth + 1, res);
			}
		}
	}
}
