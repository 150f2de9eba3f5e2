package com.welvavex.mobile.ui;

import java.util.Vector;

/**
 * Platform-neutral drawing context handed to paint. Every call uses the current color, clip and
 * translation set on this object, so changing one of them affects all drawing after it until it is
 * set again.
 */
public interface GraphicsWrapper {
	/**
	 * DOTTED and SOLID are the values for drawLine's lineType and for setStrokeStyle. Interface
	 * fields are implicitly static final constants that get inlined into callers, so changing a
	 * value means recompiling every caller.
	 */
	int DOTTED = 1;
	int SOLID = 0;

    /**
     * Anchor bits for drawImage, with the same values as the anchor constants of MIDP Graphics.
     * Each is a single bit, so one horizontal and one vertical value are OR'ed together. TOP |
     * LEFT = 20 places the image's top-left corner at (x, y). HCENTER | VCENTER = 3 centres the
     * image on that point.
     */
    public static int BASELINE = 64;
    public static int HCENTER = 1;
    public static int VCENTER = 2;
    public static int BOTTOM = 32;
    public static int TOP = 16;
    public static int LEFT = 4;
    public static int RIGHT = 8;

    /**
     * Sets the color used in drawing.
     * @param rgb The RGB or ARGB value of the color (see {@link #getColor()} for a description of the format).
     */
    public void setColor(int rgb);

    /**
     * Draws an image.
     * @param img The specified image to be rendered
     * @param x The x coordinate of the anchor point.
     * @param y The y coordinate of the anchor point.
     * @param anchor The anchor point for positioning the image.
     */
    public void drawImage(ImageWrapper img, int x, int y, int anchor);

    /**
     * Draws a line between the coordinates (x1,y1) and (x2,y2) using the current color and stroke style.
     * @param x1 The x coordinate of the start of the line.
     * @param y1 The y coordinate of the start of the line.
     * @param x2 The x coordinate of the end of the line.
     * @param y2 The y coordinate of the end of the line.
     */
    public void drawLine(int x1, int y1, int x2, int y2);

	/**
	 * Draws a line of a specific type that can be either solid or
	 * dotted.  This is device dependent as to what type will actually be
	 * represented.
	 * @param x1 The x coordinate of the start of the line.
	 * @param y1 The y coordinate of the start of the line.
	 * @param x2 The x coordinate of the end of the line.
	 * @param y2 The y coordinate of the end of the line.
	 * @param lineType The line type (SOLID or DOTTED)
	 */
	void drawLine(int x1, int y1, int x2, int y2, int lineType);
    
    /**
     * Fills a circular or elliptical arc covering the rectangular area specified by the x, y, width and height parameters. The resulting arc begins at startAngle and extends for arcAngle degrees, using the current color. Angles are interpreted such that 0 degrees is at the 3 o'clock position. A positive value indicates a counter-clockwise rotation while a negative value indicates a clockwise rotation.
     *
     * The center of the arc is the center of the rectangle whose origin is (x, y) and whose size is specified by the width and height arguments.
     *
     * The resulting arc covers an area width + 1 pixels wide by height + 1 pixels tall.
     *
     * The angles are specified relative to the non-square extents of the bounding rectangle such that 45 degrees always falls on the line from the center of the ellipse to the upper right corner of the bounding rectangle. As a result, if the bounding rectangle is noticeably longer in one axis than the other, the angles to the start and end of the arc segment will be skewed farther along the longer axis of the bounds.
     * @param x The x coordinate of the upper-left corner of the arc to be filled.
     * @param y The y coordinate of the upper-left corner of the arc to be filled.
     * @param width The width of the arc to be filled.
     * @param height The height of the arc to be filled.
     * @param startAngle The beginning angle.
     * @param arcAngle The angular extent of the arc, relative to the start angle.
     */
    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    
    /**
     * Draws the outline of a circular or elliptical arc covering the rectangular area specified by the x, y, width and height parameters. The resulting arc begins at startAngle and extends for arcAngle degrees, using the current color. Angles are interpreted such that 0 degrees is at the 3 o'clock position. A positive value indicates a counter-clockwise rotation while a negative value indicates a clockwise rotation.
     *
     * The center of the arc is the center of the rectangle whose origin is (x, y) and whose size is specified by the width and height arguments.
     *
     * The resulting arc covers an area width + 1 pixels wide by height + 1 pixels tall.
     *
     * The angles are specified relative to the non-square extents of the bounding rectangle such that 45 degrees always falls on the line from the center of the ellipse to the upper right corner of the bounding rectangle. As a result, if the bounding rectangle is noticeably longer in one axis than the other, the angles to the start and end of the arc segment will be skewed farther along the longer axis of the bounds.
     * @param x The x coordinate of the upper-left corner of the arc to be drawn.
     * @param y The y coordinate of the upper-left corner of the arc to be drawn.
     * @param width The width of the arc to be drawn.
     * @param height The height of the arc to be drawn.
     * @param startAngle The beginning angle.
     * @param arcAngle The angular extent of the arc, relative to the start angle.
     */
    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
    
    /**
     * Fills a rectangular area at position (x, y) and of size width by height using the current color.
     * @param x The x coordinate of the upper-left corner of the rectangle to be filled.
     * @param y The y coordinate of the upper-left corner of the rectangle to be filled.
     * @param width The width of the rectangle.
     * @param height The height of the rectangle.
     */
    public void fillRect(int x, int y, int width, int height);

    /**
     * Draws the specified rectangle using the current color and stroke style.
     * @param x The x coordinate of the upper-left corner of the rectangle to be drawn.
     * @param y The y coordinate of the upper-left corner of the rectangle to be drawn.
     * @param width The width of the rectangle to be drawn.
     * @param height The height of the rectangle to be drawn.
     */
    public void drawRect(int x, int y, int width, int height);
    
    /**
     * Fills the specified rounded corner rectangle with the current color.
     * @param x The x coordinate of the left edge of the rectangle
     * @param y The y coordinate of the top edge of the rectangle
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @param arcWidth the horizontal diameter of the corner arch to be fitted at the four corners.
     * @param arcHeight the vertical diameter of the corner arch to be fitted at the four corners
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
    
    /**
     * Draws the outline of the specified rounded corner rectangle with the current color.
     * @param x The x coordinate of the left edge of the rectangle
     * @param y The y coordinate of the top edge of the rectangle
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @param arcWidth the horizontal diameter of the corner arch to be fitted at the four corners.
     * @param arcHeight the vertical diameter of the corner arch to be fitted at the four corners
     */
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    /**
     * Sets the clip to a new clip rectangle.
     * @param x The x coordinate of the new clip rectangle.
     * @param y The y coordinate of the new clip rectangle.
     * @param width The width of the new clip rectangle.
     * @param height The height of the new clip rectangle.
     */
    public void setClip(int x, int y, int width, int height);

    /**
     * Gets the width in pixels of the current clip.
     * @return The width of the current clipping area in pixels.
     */
    public int getClipWidth();

    /**
     * Gets the height in pixels of the current clip.
     * @return The height of the current clipping area in pixels.
     */
    public int getClipHeight();

    /**
     * Gets the X offset of the current clipping area, relative to the coordinate system origin of this graphics context.
     * @return The X offset of the current clipping area.
     */
    public int getClipX();

    /**
     * Gets the Y offset of the current clipping area, relative to the coordinate system origin of this graphics context.
     * @return The Y offset of the current clipping area.
     */
    public int getClipY();


    /**
     * Gets the current color.
     * @return The RGB value of the current color.  The value is in the form 0x00RRGGBB or 0xAARRGGBB if this Graphics instance is an Image buffer.
     */
    public int getColor();

	/**
	 * Takes a rectangle in the same x, y, width, height form as setClip. Read getClipX, getClipY,
	 * getClipWidth and getClipHeight afterwards to learn the clip that results.
	 */
	void clipRect(int x, int y, int width, int height);
	
	/**
	 * Draws a width by height block of ARGB values. Pixel (col, row) is read from rgbData[offset +
	 * row * scanlength + col]. With offset 0 and scanlength 10, row 2 column 3 is index 23. The
	 * array must reach the last such index. processAlpha says whether the top byte of each value
	 * is to be honoured.
	 */
	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha);
	
	/**
	 * Set the stroke style for any lines drawn after this call
	 * @param strokeType This is to determine what types of lines should be drawn
	 */
	public void setStrokeStyle(int strokeType);
	
	/**
	 * Fill a triangle with what is supposed to represent a point and two coordinates
	 * @param x1 First X object
	 * @param y1 First Y object
	 * @param x2 Second X object
	 * @param y2 Second Y object
	 * @param x3 Point X object
	 * @param y3 Point Y object
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
	
	/**
	 * Fill a filled triangle with the option of having that
	 * triangle be a specific type
	 * @param x1 First X coordinate
	 * @param y1 First Y coordinate
	 * @param x2 Second X coordinate
	 * @param y2 Second Y coordinate
	 * @param x3 The third X coordinate
	 * @param y3 The third Y coordinate
	 * @param triType
	 */
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int triType);
	
	/**
	 * Translate the graphics points to the new point
	 * @param x
	 * @param y
	 */
	public void translate(int x, int y);
	
	/**
	 * Draw a path using the points in the XY coordinates
	 * @param xCoordinates The X Coordinates of the path
	 * @param yCoordinates The Y coordinates of the path
	 */
	public void drawPath(Vector<Integer> xCoordinates, Vector<Integer> yCoordinates);

    /**
     * Returns the platform object behind this wrapper as Object, so the interface carries no
     * platform dependency. A caller must cast it to the platform's own graphics type.
     */
    public Object getWrapped();
}
