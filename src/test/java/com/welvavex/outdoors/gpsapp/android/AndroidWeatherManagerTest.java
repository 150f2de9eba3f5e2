package com.welvavex.outdoors.gpsapp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;
import com.welvavex.outdoors.gpsapp.weather.CurrentWeather;
import com.welvavex.stubs.server.WebService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The weather snapshot that a new trip stores, fetched the way the trip screens fetch it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWeatherManagerTest {

	private CurrentWeather weather;
	private int failure = -1;
	private final AndroidWeatherManager.CurrentWeatherListener listener = new AndroidWeatherManager.CurrentWeatherListener() {
		@Override
		public void updatedCurrent(CurrentWeather cw) {
			weather = cw;
		}

		@Override
		public void fetchCurrentFailed(int errorCode) {
			failure = errorCode;
		}
	};

	@Test
	public void currentWeatherComesFromTheServerAndNearbyAgainFromTheLastAnswer() throws Exception {
		AndroidWeatherManager manager = ((WelvavexBaseApplication) RuntimeEnvironment.getApplication()).getWeatherManager();
		WebService server = new WebService(new File("stubs/server"));
		ConfigurationManager.serverUrl.set("127.0.0.1:" + server.start(0));
		try {
			// a signed-in user, as most trips are recorded
			RegisterUserBP register = new RegisterUserBP(null, "walker", "trail-pass", "walker@example.com", false);
			register.setStateOrRegionCode("6");
			register.execute(false);
			manager.getCurrentWeather(listener, 39.99, -105.29); // Boulder
		} finally {
			server.stop();
		}
		CurrentWeather boulder = weather;
		assertNotNull(boulder);
		assertEquals(-1, failure);

		// a few miles on, within the hour: the last answer, without asking the server
		manager.getCurrentWeather(listener, 40.02, -105.25);
		assertSame(boulder, weather);
		assertEquals(-1, failure);
	}
}
