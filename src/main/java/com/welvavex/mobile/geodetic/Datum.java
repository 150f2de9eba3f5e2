/*
 * Holds the ellipsoid and shift parameters of a geodetic datum and moves latitude/longitude
 * coordinates between the two shared datums, WGS84 and NAD27. Three static shift methods exist:
 * one delegates to World Wind's DatumTransformation, one to GeographicUtils, and a deprecated one
 * applies a closed-form shift built from the stored deltas and translations. The World Wind and
 * GeographicUtils paths recognise datums only by == against the two constants. fromName maps a
 * name back to one of those instances, so callers share them rather than constructing datums.
 */
package com.welvavex.mobile.geodetic;

import com.welvavex.util.geographiclib.GeographicUtils;

import gov.nasa.worldwind.geom.Position;
import gov.nasa.worldwind.geom.coords.DatumTransformation;

public class Datum {

    public static final Datum WGS84, NAD27;
    static {
        // Arguments follow the constructor order; WGS84's deltas and translations are all zero,
        // which is why the direct shift reads its parameters from the non-WGS84 datum.
        WGS84 = new Datum("WGS84", 6378137.0, 298.257223563, 0.00669437999013, 0.00673949674227, // a, finv, e2, eprime2
                0, 0, 111132.952547919, -32009.686873, -134.660906, // delta a, delta f, aprime, fprime, g'
                6364902.166302451, 0.00502284937263, 0.0000296075922849, 0, 0, 0); // r0, j1', j2', deltaX, deltaY, deltaZ

        NAD27 = new Datum("NAD27", 6378206.4, 294.9786982, 0.00676865799760, 0.00681478494623, -69.4, -0.000037264639, 111132.089366339, -32365.050851, -137.67497, 6364852.729437174, 0.00507860352832, 0.0000302705212218, -8, 160, 176);
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    private String name;
    private double a;       // semimajor axis
    private double finv;    // inverse flattening
    private double e2, eprime2, deltaa, deltaf, aprime, fprime;
    private double gprime;
    private double r0, j1prime, j2prime;

    private double deltaX, deltaY, deltaZ;

    /**
     * The parameters named a and f are the semimajor-axis and flattening deltas and land in deltaa
     * and deltaf; the semimajor axis itself is _a.
     */
    public Datum(String _name, double _a, double _finv, double _e2, double _eprime2, double a, double f, double _aprime, double _fprime, double g, double _r0, double j1, double j2, double _deltaX, double _deltaY, double _deltaZ) {
        name = _name;
        this.a = _a;
        this.finv = _finv;
        this.e2 = _e2;
        this.eprime2 = _eprime2;
        this.deltaa = a;
        this.deltaf = f;
        this.aprime = _aprime;
        this.fprime = _fprime;
        this.gprime = g;
        this.r0 = _r0;
        this.j1prime = j1;
        this.j2prime = j2;
        this.deltaX = _deltaX;
        this.deltaY = _deltaY;
        this.deltaZ = _deltaZ;
    }

    public double getA() {
        return a;
    }

    public double getAprime() {
        return aprime;
    }

    public double getDeltaa() {
        return deltaa;
    }

    public double getDeltaf() {
        return deltaf;
    }

    public double getE2() {
        return e2;
    }

    public double getEprime2() {
        return eprime2;
    }

    public double getFinv() {
        return finv;
    }

    public double getFprime() {
        return fprime;
    }

    public double getGprime() {
        return gprime;
    }

    public double getJ1prime() {
        return j1prime;
    }

    public double getJ2prime() {
        return j2prime;
    }

    public double getR0() {
        return r0;
    }

  

    /**
     * Shifts a coordinate to WGS84 or NAD27 using NASA World Wind's datum transformation.
     */
    public static GeodeticCoordinate shiftDatums_nasa_worldwind(Datum fromDatum, Datum toDatum, GeodeticCoordinate coordinate) {
       // Identical datums short-circuit and return the very same coordinate object, not a copy.
       if(fromDatum==toDatum)
           return coordinate;
       // With NAD27 as the target the input is always treated as WGS84, whatever fromDatum is; the
       // altitude is passed in, but only latitude and longitude reach the result.
       if(toDatum==Datum.NAD27){
         Position nad27Pos = DatumTransformation.convertWGS84toNad27(Position.fromDegrees(coordinate.getLatitude(), coordinate.getLongitude(), (double)coordinate.getAltitude())); 
         return new GeodeticCoordinate(nad27Pos.getLatitude().degrees,nad27Pos.getLongitude().degrees );
       }         
           else if(toDatum==Datum.WGS84){
         Position gps84Pos = DatumTransformation.convertNad27toWGS84(Position.fromDegrees(coordinate.getLatitude(), coordinate.getLongitude(), (double)coordinate.getAltitude())); 
         return new GeodeticCoordinate(gps84Pos.getLatitude().degrees,gps84Pos.getLongitude().degrees );
       }else
           throw new UnsupportedOperationException("Unknown datum: " + fromDatum.toString());
    }
    /**
     * Shifts a coordinate between WGS84 and NAD27 using GeographicUtils.
     */
    public static GeodeticCoordinate geographicLib_shiftDatums(Datum fromDatum, Datum toDatum, GeodeticCoordinate coordinate) {
       if(fromDatum==toDatum)
           return coordinate;
        // The source must be one of the two constants; the target alone then picks which
        // GeographicUtils conversion fills newPos.
        if(fromDatum==Datum.WGS84||fromDatum==Datum.NAD27){
         GeographicUtils.LatLon newPos = new GeographicUtils.LatLon();
         boolean result = false;
         if(toDatum==Datum.WGS84)
           result = GeographicUtils.nad27ToWgs84(coordinate.getLatitude(),coordinate.getLongitude(),newPos);
         else if(toDatum==Datum.NAD27)
           result = GeographicUtils.wgs84ToNad27(coordinate.getLatitude(),coordinate.getLongitude(),newPos);
         else
           throw new UnsupportedOperationException("Unknown datum: " + fromDatum.toString());
         // GeographicUtils reports success through its boolean, and newPos is read only when it
         // returned true.
         if(result){
           return new GeodeticCoordinate(newPos.lat, newPos.lon);
         }else
           throw new RuntimeException("Unable to shift datums");
      }else
           throw new UnsupportedOperationException("Unknown datum: " + fromDatum.toString());
    }
    /**
     * Shifts a coordinate between datums by computing the offsets
     * directly from the datum parameters.
     * All angles are converted to radians for the math.
     */
    @Deprecated
    public static GeodeticCoordinate shiftDatums(Datum fromDatum, Datum toDatum, GeodeticCoordinate coordinate) {
    if(fromDatum==toDatum)
        return coordinate;
    float alt = coordinate.getAltitude();
    Datum datum = fromDatum;  // when shifting from WGS84 the target datum's parameters are used and the deltas are negated
		    if (fromDatum == Datum.WGS84) 
		        datum = toDatum;
		   double theta = coordinate.getLatitude() * (Math.PI / 180.0);
 	     double lambda = coordinate.getLongitude() * (Math.PI / 180.0);
 	      
 	    double a = datum.getA();
 	    double e2 = datum.getE2();
 	    double finv = datum.getFinv();
 	    double deltaa = datum.getDeltaa();
 	    double deltaf = datum.getDeltaf();
 	    double deltaX = datum.deltaX;
 	    double deltaY = datum.deltaY;
 	    double deltaZ = datum.deltaZ;
 		// note radians to degrees is 180 / Math.PI  =  57.295779513082320876798  
 		
     double sinTheta = Math.sin(theta);
     double cosTheta = Math.cos(theta);
     double sinLambda = Math.sin(lambda);
     double cosLambda = Math.cos(lambda);
     
     double e2Sin2Theta = e2 * sinTheta * sinTheta;
     // Example at 45° on WGS84: e2Sin2Theta is 0.00334719, factor about 1.0016778, so rho is about
     // 6388838 m.
     double factor = e2Sin2Theta * (3.0 * e2Sin2Theta / 4.0 + 1.0) / 2.0 + 1.0;
     double  rho= a*factor;
  
		       // compute delta values in units of radians and meters
		       double  deltaThetaRadians = (
		            (-deltaX) * sinTheta * cosLambda
		            - deltaY * sinTheta * sinLambda
		            + deltaZ * cosTheta
		             + 2 * sinTheta * cosTheta
		             * (a * deltaf + deltaa / finv)
		           ) / ((1 - e2) * rho * factor * factor);
		       // The longitude term divides by rho times cosTheta, so it is set to zero when
		       // cosTheta is exactly zero. Example, NAD27 to WGS84 at 0°, 0°: factor is 1 and rho
		       // is a, so the latitude shift is 176/((1-0.0067687)*6378206.4), about 2.778e-5 rad
		       // (0.00159°), and the longitude shift is 160/6378206.4, about 2.509e-5 rad
		       // (0.00144°).
		       double  deltaLambdaRadians = cosTheta == 0 ? 0: ( 
		            (-deltaX) * sinLambda + deltaY * cosLambda
		           ) / (rho * cosTheta);
		       // At the same 0°, 0° point only the deltaX and deltaa terms survive: -8 - (-69.4) =
		       // 61.4 m added to the height.
		       double  deltaHMeters =
		            deltaX * cosTheta * cosLambda
		            + deltaY * cosTheta * sinLambda
		               + deltaZ * sinTheta
		               + sinTheta * sinTheta
		               * (a * deltaf + deltaa / finv)
		               - deltaa;
    // Going from WGS84, the target's parameters were used above, so flipping the signs gives the
    // inverse move; the example point would shift by -0.00159°, -0.00144° and -61.4 m.
    if(fromDatum==Datum.WGS84){
      deltaThetaRadians = -deltaThetaRadians;
      deltaLambdaRadians = -deltaLambdaRadians;
      deltaHMeters = -deltaHMeters;
    }       
		       // Radians go back to degrees here, and the height is summed in double, then
		       // narrowed to the float the constructor takes.
		       return   new GeodeticCoordinate((theta + deltaThetaRadians) * (180 / Math.PI),
				   (lambda + deltaLambdaRadians) * (180 / Math.PI),
				   (float)(alt + deltaHMeters));
		   }            

    /**
     * Only a case-insensitive match on NAD27's name selects NAD27; any other string, including
     * null, falls back to WGS84.
     */
    public static Datum fromName(String _name) {
        if (NAD27.getName().equalsIgnoreCase(_name))
            return NAD27;

        return WGS84;
    }
}
