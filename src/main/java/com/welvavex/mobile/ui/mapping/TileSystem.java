package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.util.MathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/** Mercator tile numbering scheme helper. 
 */
public abstract class TileSystem {
	private static final double EarthRadius = 6378137;
	/**
	 * Beyond this latitude Web Mercator has no square map. Clipping to ±85.05112878 keeps y in
	 * 0..1 and keeps the log in LatLongToPixelXY finite at the poles.
	 */
	private static final double MinLatitude = -85.05112878;
	private static final double MaxLatitude = 85.05112878;
	private static final double MinLongitude = -180.0;
	private static final double MaxLongitude = 180.0;

	public static final int TileSize = 256;

	/**
	 * The single-character codes prefix tile names in GetTileName, so each must stay unique. Every
	 * entry here needs its inverse added to mapTypeChars.
	 */
	private static HashMap<Character, String> mapTypeStrings = new HashMap<Character, String>();
	private static HashMap<String, Character> mapTypeChars;

	static {
		final char aerial = 'a';
		final char aerialNaip = 'i';
		final char hybrid = 'h';
		final char topo = 't';
		final char terrain = 'r';
		final char publicLandUse = 'p';
		final char lakeContours = 'l';
		final char openCycleMap = 'c';
		final char openStreetMap = 'o';
		final char publicLandOverlay = 'b';
		final char forestRoads = 'z';
		final char dopplerRadar = 'd';
		final char canadaDopplerRadar = 'q';
		final char irSatellite = 'e';
		final char windSpeed = 'w';
		final char temperature = 'f';
		final char oceanTemperature = 'g';
		final char plat = 'u';

		mapTypeStrings.put(aerial, "Aerial");
		mapTypeStrings.put(aerialNaip, "AerialNAIP");
		mapTypeStrings.put(hybrid, "Hybrid");
		mapTypeStrings.put(topo, "Topo");
		mapTypeStrings.put(terrain, "Terrain");
		mapTypeStrings.put(publicLandUse, "PublicLandUse");
		mapTypeStrings.put(lakeContours, "LakeContours");
		mapTypeStrings.put(openCycleMap, "OpenCycleMap");
		mapTypeStrings.put(openStreetMap, "OpenStreetMap");
		mapTypeStrings.put(publicLandOverlay, "PublicLandOverlay");
		mapTypeStrings.put(forestRoads, "ForestRoads");
		mapTypeStrings.put(dopplerRadar, "WeatherDopplerRadar");
		mapTypeStrings.put(canadaDopplerRadar, "WeatherCanadaDopplerRadar");
		mapTypeStrings.put(irSatellite, "WeatherIrSatellite");
		mapTypeStrings.put(windSpeed, "WeatherCurrentWindSpeed");
		mapTypeStrings.put(temperature, "WeatherCurrentTemperature");
		mapTypeStrings.put(oceanTemperature, "WeatherOceanTemperature");
		mapTypeStrings.put(plat, "Plat");
		
		mapTypeChars = new HashMap<String, Character>();
		mapTypeChars.put("Aerial", aerial);
		mapTypeChars.put("AerialNAIP", aerialNaip);
		mapTypeChars.put("Hybrid", hybrid);
		mapTypeChars.put("Topo", topo);
		mapTypeChars.put("Terrain", terrain);
		mapTypeChars.put("PublicLandUse", publicLandUse);
		mapTypeChars.put("LakeContours", lakeContours);
		mapTypeChars.put("OpenCycleMap", openCycleMap);
		mapTypeChars.put("OpenStreetMap", openStreetMap);
		mapTypeChars.put("PublicLandOverlay", publicLandOverlay);
		mapTypeChars.put("ForestRoads", forestRoads);
		mapTypeChars.put("WeatherDopplerRadar", dopplerRadar);
		mapTypeChars.put("WeatherCanadaDopplerRadar", canadaDopplerRadar);
		mapTypeChars.put("WeatherIrSatellite", irSatellite);
		mapTypeChars.put("WeatherCurrentWindSpeed", windSpeed);
		mapTypeChars.put("WeatherCurrentTemperature", temperature);
		mapTypeChars.put("WeatherOceanTemperature", oceanTemperature);
		mapTypeChars.put("Plat", plat);
	}

	/// Clips a number to the specified minimum and maximum values.
	private static double Clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	/// Determines the map width and height (in pixels) at a specified level
	/// of detail.
	public static long MapSize(int levelOfDetail) {
		// The map is square, 256 px per side at level 0, doubling per level. For example, level 3
		// gives 2048. It returns long because 256 << 23 no longer fits in an int.
		return 256L << levelOfDetail;
	}

	/// Determines the ground resolution (in meters per pixel) at a specified
	/// latitude and level of detail.
	/// param name="latitude">Latitude (in degrees) at which to measure the ground resolution.</param>
	/// param name="levelOfDetail">Level of detail.</param>
	/// <returns>The ground resolution, in meters per pixel.</returns>
	public static double GroundResolution(double latitude, int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		// The equator's circumference divided by the map width, scaled by cos(latitude). At level
		// 1 on the equator this is 2π·6378137/512 ≈ 78271.5 m per pixel.
		return Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * EarthRadius
				/ MapSize(levelOfDetail);
	}

	/// Determines the map scale at a specified latitude, level of detail,
	/// and screen resolution.
	/// param name="latitude">Latitude (in degrees) at which to measure the map scale.</param>
	/// param name="levelOfDetail">Level of detail.</param>
	/// param name="screenDpi">Resolution of the screen, in dots per inch.</param>
	/// returns>The map scale, expressed as the denominator N of the ratio 1 : N.</returns>
	public static double MapScale(double latitude, int levelOfDetail,
			int screenDpi) {
		// 0.0254 converts inches to metres, so this is metres on the ground per metre on screen.
		return GroundResolution(latitude, levelOfDetail) * screenDpi / 0.0254;
	}

	/// Converts a point from latitude/longitude WGS-84 coordinates (in degrees)
	/// into pixel XY coordinates at a specified level of detail.
	/// param name="latitude">Latitude of the point, in degrees.</param>
	/// param name="longitude">Longitude of the point, in degrees.</param>
	/// param name="levelOfDetail">Level of detail.</param>
	/// <returns>PixelXY coordinates of the point.</returns>
	public static Pixel LatLongToPixelXY(double latitude, double longitude,
			int levelOfDetail) {
		latitude = Clip(latitude, MinLatitude, MaxLatitude);
		longitude = Clip(longitude, MinLongitude, MaxLongitude);

		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		// Mercator y, with the north edge at 0 and the south edge at 1. Latitude 0 gives exactly
		// 0.5, because log(1) is 0.
		double y = 0.5 - MathUtil.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		long mapSize = MapSize(levelOfDetail);
		// Adding 0.5 before the int cast rounds to the nearest pixel. The clip keeps it within
		// 0..mapSize-1. For example, longitude 0 at level 1 gives 0.5·512+0.5 = 256.5, which
		// becomes 256.
		return new Pixel((int) Clip(x * mapSize + 0.5, 0, mapSize - 1),
				(int) Clip(y * mapSize + 0.5, 0, mapSize - 1));
	}

	/// Converts a pixel from pixel XY coordinates at a specified level of detail
	/// into latitude/longitude WGS-84 coordinates (in degrees).
	/// param name="pixelX">X coordinate of the point, in pixels.</param>
	/// param name="pixelY">Y coordinates of the point, in pixels.</param>
	/// param name="levelOfDetail">Level of detail.</param>
	/// returns>Geodetic coordinate of the point.</returns>
	public static GeodeticCoordinate PixelXYToLatLong(int pixelX, int pixelY,
			int levelOfDetail) {
		double mapSize = MapSize(levelOfDetail);
		// This shifts x to -0.5..0.5 so that longitude is simply 360·x.
		double x = (Clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		double y = 0.5 - (Clip(pixelY, 0, mapSize - 1) / mapSize);

		// Inverse of the Mercator y in LatLongToPixelXY. A y of 0 gives latitude 0.
		double latitude = 90 - 360 * MathUtil.atan(MathUtil.exp(-y * 2 * Math.PI)) / Math.PI;
		double longitude = 360 * x;

		return new GeodeticCoordinate(latitude, longitude);
	}

	/// Converts pixel XY coordinates into tile XY coordinates of the tile containing
	/// the specified pixel.
	/// param name="pixelX">Pixel X coordinate.</param>
	/// param name="pixelY">Pixel Y coordinate.</param>
	/// returns>Tile XY coordinates.</returns>
	public static int[] PixelXYToTileXY(int pixelX, int pixelY) {
		// Integer division truncates toward zero, so only non-negative pixels map to the tile that
		// contains them.
		int[] tileXY = { pixelX / TileSize, pixelY / TileSize };

		return tileXY;
	}

	/// Converts tile XY coordinates into a QuadKey at a specified level of detail.
	/// param name="tileX">Tile X coordinate.</param>
	/// param name="tileY">Tile Y coordinate.</param>
	/// param name="levelOfDetail">Level of detail.</param>
	/// returns>A string containing the QuadKey.</returns>
	public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		StringBuffer quadKey = new StringBuffer();
		// Digits run from the most significant bit down, one per level. Level 0 yields an empty
		// key.
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				// A set X bit adds 1 and a set Y bit adds 2, giving digits 0..3. For example,
				// tileX=3, tileY=5, level 3 gives "213".
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit++;
				digit++;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}

	/// Converts a QuadKey into tile XY coordinates.
	/// param name="quadKey">QuadKey of the tile.</param>
	/// <returns>An array containing the tile X, tile Y, and level of detail of the specified QuadKey.</returns>
	public static int[] QuadKeyToTileXY(String quadKey) {
		int tileX = 0;
		int tileY = 0;
		// The key length is the level, so an empty key decodes to tile 0,0 at level 0.
		int levelOfDetail = quadKey.length();
		for (int i = levelOfDetail; i > 0; i--) {
			int mask = 1 << (i - 1);
			switch (quadKey.charAt(levelOfDetail - i)) {
			case '0':
				break;

			case '1':
				tileX |= mask;
				break;

			case '2':
				tileY |= mask;
				break;

			case '3':
				tileX |= mask;
				tileY |= mask;
				break;

			default:
				// Any character other than 0..3 aborts the whole decode.
				throw new IllegalArgumentException(
						"Invalid QuadKey digit sequence.");
			}
		}
		return new int[] { tileX, tileY, levelOfDetail };
	}

	public static String GetTileName(String quadKey, char mapType) {
		return mapType + quadKey;
	}

	public static String getTileUrl(String quadKey, char mapType) {
		return "Method=Mapping.GetTile" + "&quadKey=" + quadKey + "&mapType="
				+ getMapTypeString(mapType);
	}

	public static String getMapTypeString(char mapTypeChar) {
		String s = mapTypeStrings.get(mapTypeChar);
		if (s == null){
			// Unknown codes fall back to "Streets", and getMapTypeChar maps "Streets" back to 's'.
			// The fallbacks therefore round-trip even though neither map holds them.
			s = "Streets";
		}
		return s;
	}
	
	public static char getMapTypeChar(String mapTypeString){
		Character c = mapTypeChars.get(mapTypeString);
		
		if(c == null){
			c = 's';
		}
		
		return c.charValue();
	}

	public static boolean containsQuadKey(String quadKey, GeoRegion gr) {
		// The level comes from the key length, and a bad digit throws IllegalArgumentException out
		// of this method.
		int[] tileXYL = QuadKeyToTileXY(quadKey);
		int tileX = (tileXYL[0]);
		int tileY = (tileXYL[1]);
		int levelOfDetail = tileXYL[2];

		Pixel ne = LatLongToPixelXY(gr.getNorthBoundary(),
				gr.getEastBoundary(), levelOfDetail);
		Pixel sw = LatLongToPixelXY(gr.getSouthBoundary(),
				gr.getWestBoundary(), levelOfDetail);

		int startX = (int) Math.floor(sw.x / TileSize);
		int startY = (int) Math.floor(ne.y / TileSize);
		int endX = (int) Math.floor(ne.x / TileSize);
		int endY = (int) Math.floor(sw.y / TileSize);

		if (startX <= tileX && tileX <= endX && startY <= tileY
				&& tileY <= endY) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Will determine the quad keys in the provided bounds.
	 * 
	 * @param gr
	 *            The GeoRegion that should be discovered
	 * @param zoomLevel
	 *            The zoom level at which we should perform the search
	 * @param quadKeys
	 *            The list (initially empty) of Strings which represent quad keys. If this is null, will simply return a count.
	 * @return The number of quad keys found
	 */
	public static int getQuadKeysForBounds(GeoRegion gr, int zoomLevel,
			ArrayList<String> quadKeys) {
		// When a bounding box "crosses"the 180/-180 longitude line, the
		// results will be spotty.
		// To work around this, only the larger side of the world is searched.
		GeoRegion useGr = gr;
		// West greater than east means the box crosses the ±180 line. 180-west is the width of the
		// eastern piece and 180-|east| the width of the western one. For example, west 170 with
		// east -100 keeps -179.9..-100, the 80° side.
		if (gr.getWestBoundary() > gr.getEastBoundary()) {
			if (180.0 - gr.getWestBoundary() > 180.0
					- Math.abs(gr.getEastBoundary())) {
				useGr = new GeoRegion(gr.getNorthBoundary(),
						gr.getSouthBoundary(), 179.9, gr.getWestBoundary());// Eastern hemisphere
			} else {
				useGr = new GeoRegion(gr.getNorthBoundary(),
						gr.getSouthBoundary(), gr.getEastBoundary(), -179.9);// Western hemisphere
			}
		}

		int counter = 0;

		// Levels start at 1, and every level up to zoomLevel is counted. The result is therefore
		// the total across all levels, not just at zoomLevel.
		for (int i = 1; i <= zoomLevel; i++) {
			Pixel ne = TileSystem.LatLongToPixelXY(useGr.getNorthBoundary(),
					useGr.getEastBoundary(), i);
			Pixel sw = TileSystem.LatLongToPixelXY(useGr.getSouthBoundary(),
					useGr.getWestBoundary(), i);

			// Top right = max X, min Y... bottom left = min X, max Y
			int maxX = (int) Math.floor(ne.x / (double) TileSystem.TileSize);
			int minY = (int) Math.floor(ne.y / (double) TileSystem.TileSize);
			int minX = (int) Math.floor(sw.x / (double) TileSystem.TileSize);
			int maxY = (int) Math.floor(sw.y / (double) TileSystem.TileSize);

			int xAdj = 0;// Just make them relative
			int yAdj = 0;// Just make them relative

			maxX += xAdj;
			minY -= yAdj;
			minX += -xAdj;
			maxY += yAdj;

			// 2^i-1 is the last tile index at level i.
			maxX = (int) Math.min(MathUtil.pow(2.0, i) - 1.0, maxX);
			minX = Math.max(0, minX);
			minY = Math.max(0, minY);
			maxY = (int) Math.min(MathUtil.pow(2.0, i) - 1.0, maxY);

			for (int mX = minX; mX <= maxX; mX++) {
				for (int mY = minY; mY <= maxY; mY++) {
					counter++;
					// The count grows even when quadKeys is null, so a null list gives a pure
					// count.
					if (quadKeys != null) {
						quadKeys.add(TileXYToQuadKey(mX, mY, i));
					}
				}
			}
		}

		return counter;
	}

	/**
	 * Find tiles of the levels from minLevel to maxLevel that the rectangle
	 * given by four corner points overlays.
	 *  @param maxLevel
	 *            The highest level to search.
	 *  @param minLevel
	 *            The lowest level to search.
	 *  @param quadKeys
	 *            Receives the quad keys found, unless it is null.
	 *  @return The number of tiles found.
	 */
	public static int findTilesInRectangle(double lat1, double lon1,
			double lat2, double lon2, double lat3, double lon3, double lat4,
			double lon4, int maxLevel, int minLevel, Vector quadKeys) {
		int tileCount = 0;

		// a vertical edge keeps the slope of the previous level
		double slope1 = 0.0;
		double slope2 = 0.0;
		double slope3 = 0.0;
		double slope4 = 0.0;

		for (int level = minLevel; level <= maxLevel; ++level) {

			Pixel pt1 = TileSystem.LatLongToPixelXY(lat1, lon1, level);
			Pixel pt2 = TileSystem.LatLongToPixelXY(lat2, lon2, level);
			Pixel pt3 = TileSystem.LatLongToPixelXY(lat3, lon3, level);
			Pixel pt4 = TileSystem.LatLongToPixelXY(lat4, lon4, level);

			// Corners must be given in order around the shape. The four slopes belong to edges
			// 1-2, 2-3, 3-4 and 4-1. Two coincident consecutive corners end the search for all
			// remaining levels.
			if (pt1.x - pt2.x != 0) {
				slope1 = (double) (pt1.y - pt2.y) / (double) (pt1.x - pt2.x);
			} else {
				if ((pt1.y - pt2.y) == 0) {
					// no rectangle
					return tileCount;
				}
			}

			if (pt2.x - pt3.x != 0) {
				slope2 = (double) (pt2.y - pt3.y) / (double) (pt2.x - pt3.x);
			} else {
				if ((pt2.y - pt3.y) == 0) {
					// no rectangle
					return tileCount;
				}
			}

			if (pt3.x - pt4.x != 0) {
				slope3 = (double) (pt3.y - pt4.y) / (double) (pt3.x - pt4.x);
			} else {
				if ((pt3.y - pt4.y) == 0) {
					// no rectangle
					return tileCount;
				}
			}

			if (pt4.x - pt1.x != 0) {
				slope4 = (double) (pt4.y - pt1.y) / (double) (pt4.x - pt1.x);
			} else {
				if ((pt4.y - pt1.y) == 0) {
					// no rectangle
					return tileCount;
				}
			}

			// determine the four corner pixel values
			int minX = Math.min(pt1.x, Math.min(pt2.x, Math.min(pt3.x, pt4.x)));
			int minY = Math.min(pt1.y, Math.min(pt2.y, Math.min(pt3.y, pt4.y)));
			int maxX = Math.max(pt1.x, Math.max(pt2.x, Math.max(pt3.x, pt4.x)));
			int maxY = Math.max(pt1.y, Math.max(pt2.y, Math.max(pt3.y, pt4.y)));

			// A zero slope on edge 1 is treated as an axis-aligned rectangle, which is filled
			// column by column.
			if (slope1 == 0) {

				// the rectangle is actually a horizontal or vertical line,
				// so merely add tiles going down
				if (maxY % TileSize == 0) {
					// An edge lying exactly on a tile boundary would pull in the next row. Pulling
					// it back half a tile keeps it in the row above.
					maxY -= 128;

					if (maxY <= minY) {
						maxY = minY;
					}
				}

				if (maxX % TileSize == 0) {
					maxX -= 128;

					if (maxX <= minX) {
						maxX = minX;
					}
				}

				while (minX <= maxX) {
					tileCount += addTilesBetweenYonX(minY, maxY, minX, level,
							quadKeys);
					// Steps one tile width at a time. The last step snaps to maxX so that the
					// final column is always visited.
					if (minX + TileSize < maxX) {
						minX += TileSize;
					} else if (minX < maxX) {
						minX = maxX;
					} else {
						break;
					}
				}

			} else {

				boolean firstTime = true;

				// x is the first tile boundary strictly right of minX, and x2 is the last one
				// strictly left of maxX. For example, minX=100 and maxX=600 give x=256 and x2=512.
				int x = ((minX / TileSize) + 1) * TileSize;
				int x2 = ((int) Math.ceil((double) (maxX) / (double) (TileSize)) - 1) * TileSize;
				if (x > x2) {
					// rectangle is so small it's just between one horizontal
					// tile line
					tileCount += addTilesBetweenYonX(minY, maxY, minX, level,
							quadKeys);
				} else { // the rectangle spans more than one tile column

					Pixel[] pixels = new Pixel[] { pt1, pt2, pt3, pt4 };

					// minY and maxY are taken from these same corners, so neither lookup returns
					// null.
					Pixel maxPt = findPointInArrayByY(maxY, pixels);
					Pixel minPt = findPointInArrayByY(minY, pixels);

					int pMinY = maxY;
					int pMaxY = minY;

					int lastY1 = 0, lastY2 = 0;

					while (x <= x2) {

						// Each edge's line is evaluated at the boundary x. Lines extend past their
						// edges, so for a convex quad the outer two of the four values lie outside
						// the shape.
						int y1 = (int) ((x - pt1.x) * slope1 + pt1.y);
						int y2 = (int) ((x - pt2.x) * slope2 + pt2.y);
						int y3 = (int) ((x - pt3.x) * slope3 + pt3.y);
						int y4 = (int) ((x - pt4.x) * slope4 + pt4.y);

						int[] arr = new int[] { y1, y2, y3, y4 };

						// Sort from smallest size to largest size.
						for (int i = 1; i < 4; ++i) {
							int temp = arr[i];
							int j = i - 1;
							for (; j >= 0 && arr[j] > temp; --j) {
								arr[j + 1] = arr[j];
							}
							arr[j + 1] = temp;
						}

						// so now the minimal values that define where to make
						// boxes is [1] and [2]
						tileCount += addTilesBetweenYonX(arr[1], arr[2], x,
								level, quadKeys);

						if (firstTime) {
							// On the first boundary, the column to its left is filled with the
							// same span. No earlier boundary covered it.
							tileCount += addTilesBetweenYonX(arr[1], arr[2], x
									- TileSize, level, quadKeys);
							firstTime = false;
						} else {

							// Until the top corner is passed, the upper edge keeps rising. The
							// column left of x is widened up to the row reached here.
							if (x <= minPt.x) {
								if (arr[1] < lastY1 - TileSize) {
									tileCount += addTilesBetweenYonX(arr[1],
											lastY1, x - TileSize, level, quadKeys);
								} else if (arr[1] < lastY1) {
									tileCount += addTilesBetweenYonX(arr[1],
											arr[1], x - TileSize, level, quadKeys);
								}
							}

							// This mirrors the step above for the lower edge up to the bottom
							// corner.
							if (x <= maxPt.x) {
								if (arr[2] > lastY2 + TileSize) {
									tileCount += addTilesBetweenYonX(lastY2,
											arr[2], x - TileSize, level, quadKeys);
								} else if (arr[2] > lastY2) {
									tileCount += addTilesBetweenYonX(arr[2],
											arr[2], x - TileSize, level, quadKeys);
								}
							}
						}

						lastY1 = arr[1];

						if (x < minPt.x) {
							pMinY = arr[1];
						}

						lastY2 = arr[2];

						if (x < maxPt.x) {
							pMaxY = arr[2];
						}

						x += TileSize;
					}

					// if we don't cover the area of the general point pointed
					// at by minPt.y, then it needs to be done.
					if ((pMinY / TileSize) > (minY / TileSize)) {

						int[] tileXY = PixelXYToTileXY(minPt.x, minPt.y);
						if (quadKeys != null) {
							addTile(tileXY[0], tileXY[1], level, quadKeys);
						}
						++tileCount;
					}

					if ((pMaxY / TileSize) < (maxY / TileSize)) {

						int[] tileXY = PixelXYToTileXY(maxPt.x, maxPt.y);
						if (quadKeys != null) {
							addTile(tileXY[0], tileXY[1], level, quadKeys);
						}
						++tileCount;
					}
				}
			}
		}

		return tileCount;
	}

	private static int addTilesBetweenYonX(int y1, int y2, final int x,
			final int level, Vector quadKeys) {
		int tileCount = 0;
		int[] coordsMinXY = TileSystem.PixelXYToTileXY(x, y1);
		int[] coordsMaxXY = TileSystem.PixelXYToTileXY(x, y2);

		// Rows are inclusive at both ends. It adds nothing when y2's tile row is above y1's.
		for (; coordsMinXY[1] <= coordsMaxXY[1]; coordsMinXY[1] += 1) {
			if (quadKeys != null) {
				addTile(coordsMinXY[0], coordsMinXY[1], level, quadKeys);
			}
			++tileCount;
		}

		return tileCount;
	}

	private static void addTile(int x, int y, int level, Vector quadKeys) {

		String quadKey = TileXYToQuadKey(x, y, level);

		quadKeys.addElement(quadKey);
	}

	private static Pixel findPointInArrayByY(int y, Pixel[] pixels) {
		for (int i = 0; i < pixels.length; ++i) {
			if (pixels[i].y == y) {
				return pixels[i];
			}
		}

		return null;
	}

	/**
	 * This is a very conservative approximation on the number of tiles
	 * available.
	 * 
	 * Will estimate the number of tiles to cover a given area when it can be
	 * rotated at any angle, unequal height to the width
	 */
	public static int getTileCountEstimate(double lat1, double lon1,
			double lat2, double lon2, double latSide, double lonSide,
			int maxLevel, int minLevel) {
		int estimatedTileCount = 0;

		// A minLevel of 0 ends the loop before any level is counted.
		for (int level = minLevel; level <= maxLevel && level != 0; ++level) {

			Pixel pixStart = TileSystem.LatLongToPixelXY(lat1, lon1, level);
			Pixel pixEnd = TileSystem.LatLongToPixelXY(lat2, lon2, level);
			Pixel pixSide = TileSystem.LatLongToPixelXY(latSide, lonSide,
					level);

			// The long casts keep the squared pixel distances from overflowing int at high levels.
			double diagonal = Math
					.abs(Math.sqrt(((long) (pixEnd.x - pixStart.x) * (pixEnd.x - pixStart.x))
							+ ((long) (pixEnd.y - pixStart.y) * (pixEnd.y - pixStart.y))));

			double longitude = Math
					.abs(Math.sqrt(((long) (pixSide.x - pixEnd.x) * (pixSide.x - pixEnd.x))
							+ ((long) (pixSide.y - pixEnd.y) * (pixSide.y - pixEnd.y))));

			double start = 256.0;

			// Adding one tile to each side pads for edges that straddle tile boundaries. For
			// example, a diagonal of 512 px and a side of 256 px give (768/256)·(512/256) = 6
			// tiles.
			double numTilesInLongitude = (longitude + start) / 256.0;
			double numTilesInDiagonal = (diagonal + start) / 256.0;

			double ans = numTilesInLongitude * numTilesInDiagonal;
			if (ans > 1) {
				ans = Math.ceil(ans);
			}

			estimatedTileCount += (int) ans;
		}

		return estimatedTileCount;
	}

	/// Converts tile XY coordinates into the pixel XY coordinates of the
	/// tile's upper-left corner.
	public static int[] TileXYToPixelXY(int tileX, int tileY) {
		// This is the inverse of PixelXYToTileXY for a tile's upper-left pixel.
		return new int[] { tileX * TileSize, tileY * TileSize };
	}
}
