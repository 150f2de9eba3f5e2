package com.welvavex.outdoors.tnm.android;

import static com.welvavex.mobile.android.AppTestSupport.phone;
import static com.welvavex.mobile.android.AppTestSupport.serverWithAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.AppTestSupport;
import com.welvavex.mobile.android.LaunchApp;
import com.welvavex.mobile.android.locations.TeamTrackingService;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.dao.User;
import com.welvavex.outdoors.gpsapp.restapi.GetLiveTrackingInfo;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.restapi.UpdateLiveTrackingInfo;
import com.welvavex.outdoors.tnm.dialogs.AlertDialogActivitySOS;
import com.welvavex.stubs.server.WebService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Team tracking is a feature of paid accounts: the server replacement grants it to none, though it holds the teams of teams.tsv. */
@RunWith(RobolectricTestRunner.class)
public class TeamTrackingTnpTest {

	private WebService server;

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void aLoginReadsTheAccountFeaturesAndWithoutTeamsNoLocationIsSharedYetPastTheGateATeammatesPositionComesBack() throws Exception {
		server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// a teammate (teams.tsv: "Search and rescue" is scout and medic) has sent its position, as the team service does
		new RegisterUser(null, "medic", "trail-pass", "medic@example.com").execute(false);
		UpdateLiveTrackingInfo sent = new UpdateLiveTrackingInfo(null, GpsFixData.create(40.015, -105.27, 1655f, 5, System.currentTimeMillis()),
				false, false, "At the trail head", null, 80, 60);
		sent.execute(false);
		assertFalse(String.valueOf(sent.getException()), sent.isFailed());
		RegisterUser register = new RegisterUser(null, "scout", "trail-pass", "scout@example.com");
		register.execute(false);
		assertFalse(String.valueOf(register.getException()), register.isFailed());

		// the trip manager is process-wide; this test's application gets its own, as a new process would
		Field aotm = AndroidOnlineTripManager.class.getDeclaredField("instance");
		aotm.setAccessible(true);
		aotm.set(null, null);

		// what the TNP login does once the server accepted the user
		LoginManager.getInstance().loginSuccessful();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		for (long end = System.currentTimeMillis() + 20000; !prefs.contains("teams_enable") && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(prefs.getInt("account_id", -1) > 0);
		assertFalse(prefs.getBoolean("teams_enable", true));
		assertEquals(0, prefs.getInt("max_users", -1));

		// the team button's gate: logged in, but the account has no teams
		assertTrue(LoginManager.getInstance().isUserLoggedIn());
		assertFalse(TeamTrackingService.canSendTeamTrackingUpdates());
		assertFalse(TeamTrackingService.isSendingLocationUpdates());

		// past the gate, as the team poll does: the team that the login stored, with its members, then their positions
		SQLiteTripManager trips = (SQLiteTripManager) TripManager.getInstance();
		Team team = AppTestSupport.awaitFound(() -> {
			List<Team> teams = trips.getTeamsForUser(ConfigurationManager.userId.get());
			Team full = teams.isEmpty() ? null : trips.getFullTeam(teams.get(0).getId(), null);
			return full != null && full.getMembers().size() == 2 ? full : null;
		});
		assertEquals("Search and rescue", team.getName());
		GetLiveTrackingInfo positions = new GetLiveTrackingInfo(null, team);
		positions.execute(false);
		assertFalse(String.valueOf(positions.getException()), positions.isFailed());
		User medic = team.getMembers().stream().filter(u -> "medic".equals(u.getUserName())).findFirst().get();
		assertEquals(40.015, medic.getLastKnownLocation()[0], 1e-6);
		assertEquals("At the trail head", medic.getLastKnowMessage());
	}

	@Test
	public void aStatusSetWithSosGoesOutAsSosWhenOkIsTapped() throws Exception {
		server = serverWithAccount("rescuer");
		phone(); // the app starts with nobody logged in
		LaunchApp launch = AppTestSupport.startTnpLoggedIn("rescuer");
		Activity map = launch.top();
		// the account has no teams, so a status goes no further than the gate of the send, which notes the
		// refusal: what the status is at that moment is what would go out
		List<String> sent = new ArrayList<String>();
		SharedPreferences.OnSharedPreferenceChangeListener send = (prefs, key) -> {
			if ("allow_sending_my_location".equals(key)) {
				sent.add(TeamTrackingService.getLiveTrackingMessage() + (TeamTrackingService.isSOS() ? " (SOS)" : ""));
			}
		};
		PreferenceManager.getDefaultSharedPreferences(map).registerOnSharedPreferenceChangeListener(send);

		// the drawer lists Set status only with teams: its entry is tapped behind the gate
		int setStatus = Arrays.asList(map.getResources().getStringArray(R.array.tool_classes)).indexOf(AlertDialogActivitySOS.class.getName());
		ListView drawer = (ListView) map.findViewById(R.id.left_drawer);
		drawer.getOnItemClickListener().onItemClick(drawer, null, setStatus, setStatus);
		launch.follow();
		launch.click("edit_text=Twisted ankle");
		launch.click("sos_checkbox");
		launch.click("positive_button");
		assertEquals(Arrays.asList("Twisted ankle (SOS)"), sent);
		PreferenceManager.getDefaultSharedPreferences(map).unregisterOnSharedPreferenceChangeListener(send);
	}
}
