package com.welvavex.mobile.ui;

/**
 * Platform-neutral image. getRGB writes rows scanlength apart: with offset 0 and scanlength equal
 * to a width of 20, row 1 starts at index 20.
 */
public interface ImageWrapper {

	public static final int ROTATE_90 = 5;
	public static final int ROTATE_180 = 3;
	public int getHeight();

    public int getWidth();

    public GraphicsWrapper getGraphics();

    public ImageWrapper rotate(int degree);
    
    /**
     * Gets the ARGB data of the image
     * @param rgbData - the array to write the ARGB data to
     * @param offset - the point in the rgbData array to begin writing
     * @param scanlength - the value specifying the relative offset within the array to move down to the next row
     * @param x - the starting x coordinate
     * @param y - the starting y coordinate
     * @param width - the specified width
     * @param height - the specified height
     */
    void getRGB(int[] rgbData, int offset, int scanlength, int x,
                int y, int width, int height);
}
