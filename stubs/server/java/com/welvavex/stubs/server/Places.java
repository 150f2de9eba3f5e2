package com.welvavex.stubs.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.welvavex.mobile.util.SunRiseSet;

/**
 * Stands in for the geocoding, weather and GeoNames search services: answers from the small
 * gazetteer places.tsv (by name, or the nearest entry to a point); the weather is a seasonal and
 * daily model of the nearest entry's January and July means, with true sunrise and sunset.
 */
final class Places {

	static final class Place {
		String[] c;
		int id;
		double lat, lon, janC, julC;
		long population;
	}

	private final List<Place> places = new ArrayList<Place>();

	Places(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().isEmpty()) {
				continue;
			}
			Place p = new Place();
			p.c = line.split("\t");
			p.id = Integer.parseInt(p.c[0]);
			p.lat = Double.parseDouble(p.c[2]);
			p.lon = Double.parseDouble(p.c[3]);
			p.population = Long.parseLong(p.c[11]);
			p.janC = Double.parseDouble(p.c[13]);
			p.julC = Double.parseDouble(p.c[14]);
			places.add(p);
		}
	}

	/** Entries whose name, region or county contains the text, the most populous first. */
	List<Place> search(String text, int max) {
		String q = text.trim().toLowerCase(Locale.US);
		List<Place> found = new ArrayList<Place>();
		for (Place p : places) {
			String all = (p.c[1] + ", " + p.c[7] + ", " + p.c[8] + ", " + p.c[6] + " " + p.c[9]).toLowerCase(Locale.US);
			if (!q.isEmpty() && (all.contains(q) || q.contains(p.c[1].toLowerCase(Locale.US)))) {
				found.add(p);
			}
		}
		Collections.sort(found, new Comparator<Place>() {
			public int compare(Place a, Place b) {
				return Long.compare(b.population, a.population);
			}
		});
		return found.subList(0, Math.min(max, found.size()));
	}

	Place nearest(double lat, double lon) {
		Place best = null;
		double bestD = Double.MAX_VALUE;
		for (Place p : places) {
			double d = distanceKm(lat, lon, p.lat, p.lon);
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Location (type 14): addressLine, locality, postalTown, adminDistrict, district, postalCode, lat, lon, time zone. */
	static Obj location(Place p) {
		return new Obj(14, p.c[1] + ", " + p.c[6] + " " + p.c[9], p.c[1], p.c[1], p.c[7], p.c[8], p.c[9], p.lat, p.lon, p.c[10]);
	}

	/** Daily mean in degrees Fahrenheit at the place on the given day: a cosine between the January and July means. */
	static double meanF(Place p, Calendar day) {
		double phase = 2 * Math.PI * (day.get(Calendar.DAY_OF_YEAR) - 15) / 365.25;
		double c = (p.janC + p.julC) / 2 + (p.janC - p.julC) / 2 * Math.cos(phase);
		return c * 9 / 5 + 32;
	}

	/** Current weather (type 12): temperature, wind direction, wind speed, humidity, condition, wind chill, dew point, heat index, pressure. */
	static Obj current(Place p, double lat, double lon, long now) {
		Calendar local = Calendar.getInstance(TimeZone.getTimeZone(p.c[10]), Locale.US);
		local.setTimeInMillis(now);
		double hour = local.get(Calendar.HOUR_OF_DAY) + local.get(Calendar.MINUTE) / 60.0;
		double t = meanF(p, local) + 10 * Math.sin(2 * Math.PI * (hour - 9) / 24);
		double humidity = 40 + 20 * Math.cos(2 * Math.PI * (hour - 4) / 24);
		double dew = t - (100 - humidity) * 9 / 25;
		double wind = 3 + 8 * Math.abs(Math.sin(Math.toRadians(lat * 7 + lon * 3 + local.get(Calendar.DAY_OF_YEAR))));
		String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
		String dir = dirs[(local.get(Calendar.DAY_OF_YEAR) + p.id) % 8];
		double chill = t <= 50 && wind > 3 ? 35.74 + 0.6215 * t - 35.75 * Math.pow(wind, 0.16) + 0.4275 * t * Math.pow(wind, 0.16) : t;
		double pressure = 29.92 * Math.exp(-Double.parseDouble(p.c[12]) / 8434.0);
		return new Obj(12, round(t), dir, round(wind), round(humidity), condition(p, local), round(chill), round(dew), round(t), round(pressure));
	}

	/** Forecast (type 13) for seven days: low, high, condition, day of week, sunrise, sunset (epoch seconds), moon phase 0-7. */
	static List<Obj> forecast(Place p, double lat, double lon, long now) {
		List<Obj> days = new ArrayList<Obj>();
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone(p.c[10]), Locale.US);
		day.setTimeInMillis(now);
		for (int i = 0; i < 7; i++) {
			double mean = meanF(p, day);
			SunRiseSet sun = new SunRiseSet(day.getTime(), lat, lon);
			Date rise = sun.getSunRise(), set = sun.getSunSet();
			double age = ((day.getTimeInMillis() / 86400000.0) - 10962.6) % 29.530589; // days since a new moon (2000-01-06)
			days.add(new Obj(13, round(mean - 10), round(mean + 10), condition(p, day), day.get(Calendar.DAY_OF_WEEK),
					rise == null ? null : (int) (rise.getTime() / 1000), set == null ? null : (int) (set.getTime() / 1000),
					(int) ((age + 29.530589) % 29.530589 / 29.530589 * 8) % 8));
			day.add(Calendar.DAY_OF_YEAR, 1);
		}
		return days;
	}

	/** A condition id (1 clear, 2 partly cloudy, 3 cloudy, 4 rain or snow) that varies with place and day. */
	private static int condition(Place p, Calendar day) {
		return 1 + (int) ((day.get(Calendar.DAY_OF_YEAR) * 7L + p.id * 3L) % 4);
	}

	private static double round(double v) {
		return Math.round(v * 10) / 10.0;
	}

	/** A GeoNames search answer in its XML form. */
	String geoNamesXml(String q, int maxRows) {
		List<Place> found = search(q == null ? "" : q, maxRows);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<geonames style=\"FULL\">\n");
		b.append("<totalResultsCount>").append(found.size()).append("</totalResultsCount>\n");
		for (Place p : found) {
			b.append("<geoname>");
			tag(b, "toponymName", p.c[1]);
			tag(b, "name", p.c[1]);
			tag(b, "lat", p.c[2]);
			tag(b, "lng", p.c[3]);
			tag(b, "geonameId", p.c[0]);
			tag(b, "countryCode", p.c[4]);
			tag(b, "countryName", p.c[5]);
			tag(b, "fcl", "P");
			tag(b, "fcode", "PPL");
			tag(b, "fclName", "city, village,...");
			tag(b, "fCodeName", "populated place");
			tag(b, "population", p.c[11]);
			tag(b, "alternateNames", p.c[1]);
			tag(b, "elevation", p.c[12]);
			tag(b, "adminCode1", p.c[6]);
			tag(b, "adminName1", p.c[7]);
			tag(b, "adminCode2", "");
			tag(b, "adminName2", p.c[8]);
			tag(b, "adminCode3", "");
			tag(b, "adminCode4", "");
			int offset = TimeZone.getTimeZone(p.c[10]).getRawOffset() / 3600000;
			b.append("<timezone dstOffset=\"").append(offset + 1).append("\" gmtOffset=\"").append(offset).append("\">")
					.append(p.c[10]).append("</timezone>");
			b.append("</geoname>\n");
		}
		return b.append("</geonames>\n").toString();
	}

	static void tag(StringBuilder b, String name, String value) {
		b.append('<').append(name).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>');
	}
}
