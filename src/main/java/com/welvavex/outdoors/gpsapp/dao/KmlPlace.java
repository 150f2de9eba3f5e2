/*
 * Loads a place's boundary polygons from a KMZ media file. getKMLfor makes sure the KMZ is in the
 * cache's kml directory, downloading it through GetMedia when it is missing or empty. It then
 * extracts the doc.kml entry beside it and passes that file to from. from pull-parses Placemark,
 * name, Polygon, boundary and coordinates tags into a KmlPlace holding KmlPolygon rings.
 * getExtents merges the polygons' bounding regions, and the cache directory is kept in a static
 * field once created.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.content.Context;
import android.util.Xml;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetMedia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlPlace {
	private static final String PLACEMARK = "Placemark";
	private static final String COORDINATES = "coordinates";
	private static final String NAME = "name";
	private static final String POLYGON = "Polygon";
	private static final String OUTER_BROUNDARY_IS = "outerBoundaryIs";
	private static final String INNER_BROUNDARY_IS = "innerBoundaryIs";
	private static final String LINEARRING = "LinearRing";
	private static final String MULTIGEO = "MultiGeometry";
	
	/**
	 * Set only by getKMLCacheDir; getKMLfor reads it directly, which works because it calls
	 * getKMLCacheDir first.
	 */
	private static File kmlCacheDir;

	private String placeName;
	private int placeId;
	private int productId;
	private int mediaProductId ;
	private ArrayList<KmlPolygon> polygons = new ArrayList<KmlPolygon>(2);

	public String getPlaceName() {
		return placeName;
	}
	
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}

	public ArrayList<KmlPolygon> getPolygons() {
		return polygons;
	}

	public void setPolygons(ArrayList<KmlPolygon> polygons) {
		this.polygons = polygons;
	}
	
	@Override
	public String toString() {
		return "KmlPlace [placeName=" + placeName + ", placeId="
				+ placeId + ", productId=" + productId + ", mediaProductId="
				+ mediaProductId + ", polygons=" + polygons + "]";
	}

	public int getPlaceId() {
		return placeId;
	}

	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getMediaProductId() {
		return mediaProductId;
	}

	public void setMediaProductId(int mediaProductId) {
		this.mediaProductId = mediaProductId;
	}

	/**
	 * Starts from the first polygon's region and expands it with each later one; returns null when
	 * there are no polygons.
	 */
	public GeoRegion getExtents(){
		GeoRegion bounds = null;
		for(KmlPolygon poly : polygons){
			if(bounds==null)
				bounds = poly.getExtents();
			else
				bounds.expand(poly.getExtents());
		}
		return bounds;
	}
	
	/**
	 * Created lazily on first call, with mkdirs only when the directory is missing; the first
	 * Context's cache directory is reused for the rest of the process.
	 */
	public static File getKMLCacheDir(Context ctx) {
		if (kmlCacheDir == null) {
		kmlCacheDir = new File(ctx.getCacheDir(), "kml");
			if (!kmlCacheDir.exists()) {
				kmlCacheDir.mkdirs();
			}
		}
		return kmlCacheDir;
	}
	
	/**
	 * Files are named from the media id, so id 42 uses 42.kmz and 42.kml. The download callback
	 * streams the body into the KMZ through an 8 KB buffer. On an IOException it deletes the
	 * partial file, so the exists-or-empty check downloads again next time. The failure callback
	 * does nothing.
	 */
	public static KmlPlace getKMLfor(Context context, final int mediaId) {
		
		final File kmzFile = new File(getKMLCacheDir(context), mediaId + ".kmz");
		// An empty file counts as missing and triggers a new download.
		if (!kmzFile.exists() || kmzFile.length() == 0) {
			new GetMedia(new RestAPISuccessFailureListener() {
				@Override
				public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
					GetMedia media = (GetMedia) method;
					InputStream is = media.getDataStream();

					if(is!=null){
						FileOutputStream fos = null;
						
						try {
							fos = new FileOutputStream(kmzFile);
							RestAPIMethod.flow(is, fos, new byte[8 * 1024]);
							
						}catch (IOException e) {
							e.printStackTrace();
							kmzFile.delete();
						} finally {
							try {
								if (fos != null)
									fos.close();
							} catch (IOException e) {
							}

							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}
				}

				@Override
				public void onRestAPIMethodCallFailure(RestAPIMethod method,
						Exception e) {
				}
			}, mediaId).execute(false);
		}
		
		// Stays null if the zip cannot be opened or the entry cannot be extracted, so from then
		// returns null.
		File kmlFile = null;
		ZipFile zf = null;
		try {
			zf = new ZipFile(kmzFile);
			
			// Only the entry named doc.kml is used; other entries in the archive are ignored.
			ZipEntry zen = zf.getEntry("doc.kml");
			if (zen != null) {
				try {
					byte[] data = readDataChunked(zf.getInputStream(zen));
					File kml = new File(kmlCacheDir, mediaId + "." + "kml");
					// Passing false overwrites any earlier extracted copy.
					FileOutputStream out = new FileOutputStream(kml, false);
					try {
						out.write(data);
						out.flush();
					} finally {
						out.close();
					}
					Debug.debugWrite("TTW:findTileInUserMaps returning " + kml.getAbsolutePath() + " from " + zen.getName());
					kmlFile = kml;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		} catch (ZipException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (zf != null) {
				try {
					zf.close();
				} catch (IOException e) {

				}
			}
		}
		
		return from(kmlFile);
	}
	
    /**
     * Buffers the whole stream in memory using 4 KB reads, then closes the stream before returning
     * the bytes.
     */
    private static byte[] readDataChunked(InputStream is) throws IOException {
        final int chunkSize = 4 * 1024;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] bytes = new byte[chunkSize];
            int i = 0;
            while ((i = is.read(bytes)) != -1) {
                bos.write(bytes, 0, i);
            }
        byte[] c = bos.toByteArray();
        is.close();
        return c;
    }
	
	  /**
	   * A null file gives null. A file that cannot be opened prints a stack trace and also gives
	   * null.
	   */
	  public static KmlPlace from(File file) {
		  if(file!=null){
			  try {
				  return from(new FileInputStream(file));
			  } catch (FileNotFoundException e) {
				  e.printStackTrace();
			  }
		  }
		  return null;
	  }
	  
	  /**
	   * The parser keeps three pieces of state: the current place, the current polygon, and
	   * whether coordinates belong to the outer ring. Tag names are matched case-insensitively.
	   */
	  public static KmlPlace from(InputStream is) {
		  KmlPlace place = null;
		  KmlPolygon poly = null;
		  
		  try {
			  //Read in KML
			  XmlPullParser xpp = Xml.newPullParser();
			  
			  xpp.setInput(is, null);

			  int eventType = xpp.getEventType();
			  boolean isOuterBoundary = false;
			  while (eventType != xpp.END_DOCUMENT) {
				  
				  if(eventType == xpp.START_TAG) {
		                
						String tagName = xpp.getName();
						
						// Each Placemark starts a new place and drops the previous one, so the
						// place returned is the document's last placemark.
						if(tagName.equalsIgnoreCase(PLACEMARK)) {
							place = new KmlPlace();
						} else if (tagName.equalsIgnoreCase(NAME)){
							if(place != null) {
								place.setPlaceName(xpp.nextText());
							}
						} else if (tagName.equalsIgnoreCase(POLYGON)){
							if(place != null) {
								poly = new KmlPolygon();
								place.addPolygon(poly);
							}
						} else if (tagName.equalsIgnoreCase(OUTER_BROUNDARY_IS)){
							isOuterBoundary = true;
						} else if (tagName.equalsIgnoreCase(INNER_BROUNDARY_IS)){
							// Opens a new inner ring; the next coordinates block fills it because
							// the flag is cleared.
							if(poly != null) {
								poly.addNewInnerBoundary();
								isOuterBoundary = false;
							}
						} else if (tagName.equalsIgnoreCase(COORDINATES)) {
							if(poly != null) {
								ArrayList<GeodeticCoordinate> coordsList = null;
								if(isOuterBoundary)
									coordsList = poly.getOuterBoundary();
								else
									coordsList = poly.getLastInnerBoundary();
								
								// Expects whitespace-separated "lon,lat[,alt]" tuples, longitude first;
								// altitude is ignored. For example "-105.2,40.1" gives latitude 40.1
								// and longitude -105.2.
								String[] coords = xpp.nextText().trim().split("\\s+");
								for (String coord : coords) {
									if (coord.length() == 0)
										continue;
									GeodeticCoordinate c = new GeodeticCoordinate();
									String[] parts = coord.split(",");
									double lon = Double.parseDouble(parts[0]);
									double lat = Double.parseDouble(parts[1]);
									c.setLatitude(lat);
									c.setLongitude(lon);
									coordsList.add(c);
								}
								// Resets the flag so the next coordinates block goes to the outer
								// ring unless another innerBoundaryIs comes first.
								isOuterBoundary = true;
							}
						}
					}
					//advance to the next parser event
					eventType = xpp.next();
			  }
		  } catch (XmlPullParserException e) {
			  e.printStackTrace();
			  place = null;
		  } catch (IOException e) {
			  place = null;
			  e.printStackTrace();
		  }finally {
			  // The stream is closed in every case, including the FileInputStream opened by
			  // from(File).
			  try {
				  is.close();
			  } catch (IOException e) {
			  }
		  }

		  return place;
	  
	  }

	private void addPolygon(KmlPolygon poly) {
		polygons.add(poly);
	}
}
