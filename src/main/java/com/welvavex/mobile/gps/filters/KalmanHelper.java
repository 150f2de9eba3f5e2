package com.welvavex.mobile.gps.filters;

import com.welvavex.mobile.debug.Debug;

import java.util.Vector;

/**
 * One-dimensional position/velocity Kalman filter. Position stays in caller units, while deltas
 * and velocity are in mm and mm/s.
 */
public class KalmanHelper {
    /**
     * Lies outside 0..359 so callers can tell it apart from any real heading.
     */
    public static final int INVALID_ANGLE = -720;

    public static final double SMIN_TO_RAD = 2.90888208665e-09;
    public static final double SMIN_TO_MM = 18.521812;
    /**
     * Reciprocal of SMIN_TO_MM: 1 / 18.521812 ≈ 0.05399.
     */
    public static final double MM_TO_SMIN = 0.053990398;
    /*
     *  Minimum speed for which the calculated heading is dependable
     */
    public static double MIN_HEADING_MPS = 0.75;

    // the determinant must not drop below this fraction of its leading term
    private static final double CANCELLATION_FRACTION = 0.001;
    /**
     * An update falling below either limit resets the filter to the measurement.
     */
    private static final double MIN_DET_VALUE = 1e-06;

    /**
     * Covariance terms for velocity, cross and position.
     */
    private double avv;
    private double axv;
    private double axx;

    private double xEst;
    private double vEstMmps;
    private long timeEst;

    // returned values, after calculation, passed within the object
    // rather than creating new kalman objects:
    private double deltaTSec;
    private double latestDxMm;
    private boolean latestDxValid = false;

    // measurement errors:
    private static double BXX = 0.01;  // x->x
    private static double BVV_VALID = 0.3;  // v->v

    // process noise:
    private static double A_NOISE_X = 0.1;
    private static double A_NOISE_V = 0.1;

    // projection multipliers
    private static double DXV = 0.99;
    private static double DVV = 1.020408;

    /**
     * Sets the filter gains from a '|'-separated list of values.
     */
    public static void setGainString(String gainValuesString) {

        // Needs six '|'-terminated values. On failure, fields assigned before the exception keep
        // their new values. Gains are static and affect every instance.
        try {
            double[] values = KalmanHelper.getDoubleArray( gainValuesString );
            BXX = values[0];
            BVV_VALID = values[1];
            A_NOISE_X = values[2];
            A_NOISE_V = values[3];
            // values[4] = 0.02 gives DXV 0.99 and DVV 1.020408, matching the defaults.
            DXV = 1.0
                - (values[4] * 0.5);
            DVV = 1.0 / (1.0 - values[4]);
            MIN_HEADING_MPS = values[5];
        } catch (Exception e) {
            Debug.debugWrite("KH::SGS ex" + e);
        }
    }

    public final double getXEst() {
        return( xEst );
    }
    public final double getVEstMmps() {
        return( vEstMmps );
    }

    public final boolean getDxValid() {
        return( latestDxValid );
    }
    public final double getDxMm() {
        return( latestDxMm );
    }
    public final int getDeltaTMsec() {
        // Truncated to whole milliseconds.
        return( (int)(deltaTSec * 1000.0) );
    }

    /**
     *
     * @param position In arbitrary units
     * @param mmPerSec In mm/sec!!
     */
    public final void init( long timeMs, double position, double mmPerSec,
            boolean haveSpeed ){
        /// x:
        xEst = position;
        timeEst = timeMs;

        /// x->x is always the measurement errors: bxx:
        this.axx = BXX;

        /// x->v:
        this.axv = 0.0;

        /// v->v, adaption of the maximum error:
        if (haveSpeed) {
            this.avv = BVV_VALID;
            this.vEstMmps = mmPerSec;
        } else {
            // Without speed the velocity has no variance, so only positions drive the first
            // updates.
            this.avv = 0;
            this.vEstMmps = 0.0;
        }
    }

    /**
     * Predicts forward, adds process noise, then either resets to the measurement or updates.
     * latestDxValid is true only after an update.
     */
    public final void inputMeasurement(long timeMs, double xMeas, double mmPerSmin,
            double vMeasMmps, boolean haveSpeed, int distanceMm) {

        double bvv;  // error for this measurement
        if (haveSpeed) {
            bvv = BVV_VALID;  // valid measurement adds less of it's own error
        } else {
            bvv = 0.0;
            // With bvv also 0, the velocity measurement contributes nothing.
            vMeasMmps = 0.0;  // unused in that case!
        }

        // Measured from the last accepted time, which both update paths set.
        double dtMsec = timeMs - timeEst;
        deltaTSec = dtMsec * 0.001;
        latestDxValid = false;

        // starting location for Dx:
        double dxInitMm = DXV * deltaTSec * vEstMmps;
        // Velocity decays each step. With the defaults it falls by about 2%.
        double vPredMmps = vEstMmps / DVV;
        vEstMmps = vPredMmps;

        // PREDICT the error terms forward with the given dt, no noise as yet:
        avv = (avv + (-2.0 * DXV * axv + DXV * DXV * axx * deltaTSec) * deltaTSec) * (DVV * DVV);
        axv = (axv - DXV * axx * deltaTSec) * DVV;

        double a_detSec = axx * avv - axv * axv;

        double aNoisePrim_XX = A_NOISE_X * deltaTSec * deltaTSec;
        double aNoisePrim_VV = A_NOISE_V * deltaTSec;

        double aS_detPlusOne = avv * aNoisePrim_VV + 1.0 + axx * aNoisePrim_XX
                + aNoisePrim_XX * aNoisePrim_VV * a_detSec;

        // prevent divide by zeroes:
        if (aS_detPlusOne != 0.0) {
            // Skipped when the divisor is zero, keeping the predicted terms.
            axx = (axx + aNoisePrim_VV * a_detSec) / aS_detPlusOne;
            axv = axv / aS_detPlusOne;
            avv = (avv + aNoisePrim_XX * a_detSec) / aS_detPlusOne;
        }

        // MEASUREMENT ERRORS ADDED LAST:
        axx += BXX;
        avv += bvv;

        // determinant:
        double detBase = axx * avv;
        double det = detBase - axv * axv;

        // FINALLY UPDATE x, v:
        if (det < (detBase * CANCELLATION_FRACTION) || (det < MIN_DET_VALUE)) {
            // reset to starting values
            this.xEst = xMeas;
            this.vEstMmps = vMeasMmps;
            this.timeEst = timeMs;
            this.axx = BXX;
            this.axv = 0.0;  // is mm-smin units
            this.avv = bvv;
        } else {
            // measurement errors weighted by their own error values
            double xMeasErr = (((xMeas - xEst) * mmPerSmin) - dxInitMm) * BXX;
            double vMeasErr = (vMeasMmps - vPredMmps) * bvv;

            double newDxMm = (avv * xMeasErr - axv * vMeasErr) / det + dxInitMm;
            latestDxMm = newDxMm;
            latestDxValid = true;

            // Converts the mm correction back into position units.
            xEst += newDxMm / mmPerSmin;

            // velocities affected too
            vEstMmps = vPredMmps + (-axv * xMeasErr + axx * vMeasErr) / det;

            this.timeEst = timeMs;
        }
    }

    private static double[] getDoubleArray(String str) {
        Vector sElements = new Vector();
        int lastIndex = 0;
        int ix2 = 0;
        // Only text followed by '|' is parsed. "0.01|0.3" yields one value. A '|' at index 0 stops
        // the scan and yields an empty array.
        while ((ix2 = str.indexOf("|", lastIndex)) > 0) {
            String subel = str.substring(lastIndex, ix2);
            sElements.addElement(subel);
            lastIndex = ix2 + 1;
        }
        int i = 0;
        int cnt = sElements.size();
        double[] ret = new double[cnt];
        while (i < cnt) {
            String str2 = (String)sElements.elementAt(i);
            ret[i] = Double.parseDouble(str2);
            i++;
        }
        return( ret );
    }
}
