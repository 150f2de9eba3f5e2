package com.welvavex.mobile.android.geonames;

/**
 * One place found by a GeoNames search. GeoNamesManager stores getCountryCode() in its STATE
 * column, getFeatureClass() in COUNTY and getFeatureCode() in FEATURE_NAME, so these hold the
 * state (admin name 1), the county (admin name 2) and the feature's name.
 */
public class GeoNameResult {
   private String name;
   private double latitude;
   private double longitude;
   private int altitude;
   private int geonameid;
   private String state;
   private String county;
   private String featureName;

   public GeoNameResult(String name, double latitude, double longitude, int altitude, int geonameid,
         String adminName1, String adminName2, String featureCodeName) {
      this.name = name;
      this.latitude = latitude;
      this.longitude = longitude;
      this.altitude = altitude;
      this.geonameid = geonameid;
      this.state = adminName1;
      this.county = adminName2;
      this.featureName = featureCodeName;
   }

   public String getName() {
      return name;
   }

   public double getLatitude() {
      return latitude;
   }

   public double getLongitude() {
      return longitude;
   }

   public int getAltitude() {
      return altitude;
   }

   public int getGeonameid() {
      return geonameid;
   }

   /** The state (admin name 1). */
   public String getCountryCode() {
      return state;
   }

   /** The county (admin name 2). */
   public String getFeatureClass() {
      return county;
   }

   /** The feature's name. */
   public String getFeatureCode() {
      return featureName;
   }
}
