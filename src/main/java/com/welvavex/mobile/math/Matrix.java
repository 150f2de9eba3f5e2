package com.welvavex.mobile.math;

import java.io.PrintStream;
import java.lang.reflect.Array;

/**
 * Matrices are created with the archaic reflection via newInstance.
 */
public class Matrix {

    /**
     * @param theta angle in degrees for rotation
     * @return 2x2 matrix for rotation in 2D
     */
    public static double[][] build2DRotationMatrix(double theta) {
        // Array.newInstance with {2, 2} gives a rectangular double[2][2], filled with 0.0.
        double[][] rotmat = (double[][]) Array.newInstance(Double.TYPE, new int[]{2, 2});

        // This is the counterclockwise form for column vectors. Multiplying the 1x2 row from
        // coordinateToMatrix by it rotates clockwise; for example, (1, 0) at 90 gives (0, −1).
        rotmat[0][0] = Math.cos(Math.toRadians(theta));
        rotmat[0][1] = -Math.sin(Math.toRadians(theta));
        rotmat[1][0] = Math.sin(Math.toRadians(theta));
        rotmat[1][1] = Math.cos(Math.toRadians(theta));

        return rotmat;
    }

    /**
     * matrix multiplication, returns x * y
     */
    public static double[][] multiply(double[][] x, double[][] y) {

        // Only x[0] and y[0] are checked, so every row of each matrix must have the same length.
        if (x[0].length != y.length) {
            throw new IllegalArgumentException("Width of A must equal hieght of B");
        }

        // multiply
        double[][] z = (double[][]) Array.newInstance(Double.TYPE, new int[]{x.length, y[0].length});

        int k;
        for (int i = 0; i < z.length; i++) {
            for (int j = 0; j < z[i].length; j++) {
                z[i][j] = 0.0;

                // y.length equals x's row width, which was checked above.
                for (k = 0; k < y.length; k++) {
                    z[i][j] += x[i][k] * y[k][j];
                }
            }
        }

        return z;
    }

    /**
     * Print out whatcha got
     *
     * @param stream target stream
     * @param m      matrix to print
     */
    public static void printMatrix(PrintStream stream, double[][] m) {
        int i, j = 0;

        for (i = 0; i < m.length; i++) {

            for (j = 0; j < m[i].length; j++) {
                stream.print(" | " + m[i][j]);

                // Closes each row after its last element. An empty row prints nothing.
                if (j == m[i].length - 1) {
                    stream.println(" |");
                }
            }
        }
    }

    /**
     * getX and getY read the first row, matching the 1x2 layout from coordinateToMatrix.
     */
    public static double getX(double[][] m) {
        return m[0][0];
    }

    public static double getY(double[][] m) {
        return m[0][1];
    }

    /**
     * @param x x coordinate
     * @param y y coordinate
     * @return 1x2 row matrix
     */
    public static double[][] coordinateToMatrix(double x, double y) {
        double[][] m = {{x, y}};

        return m;
    }

}
