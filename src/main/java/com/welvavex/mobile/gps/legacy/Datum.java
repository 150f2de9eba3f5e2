/*
 * Holds the ellipsoid and shift constants for two fixed datums and shifts a position from one
 * datum to another. ConvertUtil reads a, e2, eprime2 and the aprime, fprime and gprime
 * coefficients when projecting to UTM, and r0, j1prime and j2prime when projecting back.
 * shiftDatums works in the same 1/6000000-degree integer units: it converts to radians, applies
 * latitude, longitude and height offsets built from deltaa, deltaf and the X, Y, Z translations,
 * then converts back.
 */
package com.welvavex.mobile.gps.legacy;

public class Datum {
    /**
     * Arguments follow the constructor order. WGS84 has zero deltaa, deltaf and translations, so
     * when WGS84 is paired with NAD27, shiftDatums takes its shift parameters from NAD27.
     */
    public static final Datum WGS84 = new Datum("WGS84", 6378137.0, 298.257223563, 0.00669437999013, 0.00673949674227, 0.0, 0.0, 111132.952547919, -32009.686873, -134.660906, 6364902.166302451, 0.00502284937263, 0.0000296075922849, 0, 0, 0);
    public static final Datum NAD27 = new Datum("NAD27", 6378206.4, 294.9786982, 0.0067686579976, 0.00681478494623, -69.4, -0.000037264639, 111132.089366339, -32365.050851, -137.674970, 6364852.729437174, 0.00507860352832, 0.0000302705212218, -8, 160, 176);
    
    private String name;
    public String getName(){
    	return name;
    }

    public Datum(String name, double a, double finv, double e2, double eprime2,
            double deltaa, double deltaf, double aprime, double fprime, double gprime,
            double r0, double j1prime, double j2prime, double deltaX,
            double deltaY, double deltaZ) {
    	
    	this.name = name;
    	
        this.a = a;
        this.finv = finv;
        this.e2 = e2;
        this.eprime2 = eprime2;
        this.deltaa = deltaa;
        this.deltaf = deltaf;
        this.aprime = aprime;
        this.fprime = fprime;
        this.gprime = gprime;
        this.r0 = r0;
        this.j1prime = j1prime;
        this.j2prime = j2prime;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
    }

    private double a;
    public double getA(){
    	return a;
    }

    private double finv;

    private double e2, eprime2;
    public double getE2(){
    	return e2;
    }
    public double getEprime2(){
    	return eprime2;
    }
    private double deltaa, deltaf, aprime, fprime, gprime, r0, j1prime, j2prime, deltaX, deltaY, deltaZ;

    public double getAprime() {
        return aprime;
    }

    public double getDeltaa() {
        return deltaa;
    }

    public double getDeltaf() {
        return deltaf;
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

    public static LightweightPosition shiftDatums(Datum fromDatum, Datum toDatum, LightweightPosition lwPos) {

        // Identity check only: for the same instance the input object itself is returned, with no
        // change to coordinates or height.
        if (fromDatum == toDatum) {
            return lwPos;
        }

        float newHeight = 0;
        double lat = 0;
        double lon = 0;
        double height = lwPos.getAltitude();
        boolean swap = false;

        // When leaving WGS84, the parameters of toDatum are used and the deltas are negated below;
        // otherwise toDatum is replaced by fromDatum and the deltas apply as computed.
        if (fromDatum == WGS84){
	    // Estimate the results of the reverse transformation if we are doing the forward
	    swap = true;
        }else{
	    toDatum = fromDatum;
	    swap = false;    	
        }

        // phi and gamma in radians
        lat = lwPos.getLatitude();
        // Units are 1/6000000 degree, so 6000000 becomes 1 degree, about 0.01745 rad.
        lat = (lat / 6000000.0) * (Math.PI / 180);

        lon = lwPos.getLongitude();
        lon = (lon / 6000000.0) * (Math.PI / 180);


        double a = toDatum.getA();
        double e2 = toDatum.getE2();
        double finv = toDatum.getFinv();
        double deltaa = toDatum.getDeltaa();
        double deltaf = toDatum.getDeltaf();

        double deltaX = toDatum.deltaX;
        double deltaY = toDatum.deltaY;
        double deltaZ = toDatum.deltaZ;

        double sphi = Math.sin(lat), cphi = Math.cos(lat), sGamma = Math.sin(lon), cGamma = Math.cos(lon);
        // adjustedA is the series 1 + x/2 + 3x²/8 with x = e2·sin²φ, which approximates 1/sqrt(1 −
        // x), so N is the prime-vertical radius.
        double sphi2 = sphi * sphi, adjustedA = 1 + e2 * sphi2
                * (1 + (e2 * sphi2 * (3.0 / 4.0))) / 2.0;
        double N = a * adjustedA;
        double deltaM = a * deltaf + (deltaa / finv);// m
        double deltatU = (-1.0 * deltaX * sphi * cGamma - deltaY * sphi * sGamma
                + deltaZ * cphi + 2.0 * sphi * cphi * deltaM)
                / ((1 - e2) * N * adjustedA * adjustedA);// rad

        // Avoids dividing by zero where cos φ is zero, at the poles, by leaving longitude
        // unshifted.
        double deltatA = (cphi == 0.0) ? 0
                : (-1.0 * deltaX * sGamma + deltaY * cGamma)
                        / (N * cphi);// rad

        double deltatH = deltaX * cphi * cGamma + deltaY * cphi * sGamma
                + deltaZ * sphi + sphi * sphi * deltaM - deltaa;

        if (swap) {
            deltatU = deltatU * -1.0;
            deltatA = deltatA * -1.0;
            deltatH = deltatH * -1.0;
        }

        double newLat = (lat + deltatU);
        double newLon = (lon + deltatA);
        newHeight = (float) (height + deltatH);

        //Convert new Lat and Lon into Crazy numbers

        long cnLat = (long) ((newLat) * (180 / Math.PI) * 6000000.0);
        long cnLon = (long) ((newLon) * (180 / Math.PI) * 6000000.0);

        // Only latitude, longitude and height change; timestamp, flags, speed, direction and
        // satellite count are copied from lwPos.
        return new LightweightPosition(
                lwPos.getTimestamp(), lwPos.hasTimeStamp(), cnLat, cnLon,
                lwPos.hasLatLon(), newHeight, lwPos.hasAltitude(),
                lwPos.getSpeed(), lwPos.getTravelDirection(), lwPos
                        .getNumberOfSatsUsed());
    }
}
