package com.welvavex.mobile.geodetic;

import com.welvavex.mobile.ui.Pixel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Tile coverage of an area at one level of detail, stored as sorted [LEFT, RIGHT] column pairs for
 * each tile row from yMin to yMax. A row entry is null when no tile in that row is covered, and
 * horizontalExtents is null for an empty polygon.
 */
public final class TilePolygon {

    /**
     * Pixel coordinates shifted right by 8 give tile indices, so tiles are 256 pixels wide and
     * pixel 700 lies in tile 2.
     */
    private static final int tileSizeShift = 8;
    /**
     * Constant for the left end point of the horizontal extent of the polygon
     * on a row.
     *
     */
    private static final int LEFT = 0;
    /**
     * Constant for the right end point of the horizontal extent of the polygon
     * on a row.
     */
    private static final int RIGHT = 1;
    /**
     * Constant for the length of the row records.
     */
    private static final int SIZE = 2;
    /**
     * The Y coordinate of the first row record.
     */
    private final int yMin;
    /**
     * Sorted list of horizontal extents. Each row contains the horizontal
     * extent of the area in a row of tiles covered by the polygon. Every row
     * has two elements LEFT and RIGHT. LEFT particular column of the left most
     * tile that has any area covered by the polygon. RIGHT particular column
     * of the right most tile that has any area covered by the polygon.
     */
    private final int[][] horizontalExtents;
    /**
     * Level of detail of the tiles in the polygon.
     */
    private final int levelOfDetail;
    /**
     * Maximum number of tiles in a row for the level of detail.
     */
    private final int maxTiles;

    /**
     * Creates a polygon from a list of Pixels.
     *
     * @param vertices	an array of Pixels specifying the vertexes of the
     * polygon
     * @param levelOfDetail	the level of detail for the tiles in the polygon
     */
    public TilePolygon(Pixel[] vertices, int levelOfDetail) {
        this.levelOfDetail = levelOfDetail;
        // maxTiles must be set before any clip() or setPoint() call, since both read it.
        this.maxTiles = 1 << levelOfDetail;
        if (vertices == null || vertices.length == 0) {
            horizontalExtents = null;
            yMin = 0;
            return;
        }
        Pixel last = vertices[0];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < vertices.length; i++) {
            int y = vertices[i].y;
            if (y < min) {
                min = y;
            }
            if (y > max) {
                max = y;
            }
        }
        // Only rows are clipped to the map here. Columns may stay out of range until
        // antimeridianWrap folds them back.
        min = (min >> tileSizeShift);
        min = clip(min);
        yMin = min;
        max = (max >> tileSizeShift);
        max = clip(max);
        horizontalExtents = new int[max - min + 1][];
        // A single vertex covers exactly one tile and has no edges to trace or wrap.
        if (vertices.length == 1) {
            Pixel pixel = vertices[0];
            int tileX = (pixel.x >> tileSizeShift);
            int tileY = (pixel.y >> tileSizeShift);
            tileX = clip(tileX);
            tileY = clip(tileY);
            setPoint(tileX, tileY);
            return;
        }
        // setPoint keeps only the outermost columns per row, so tracing the outline also leaves
        // each row's extent spanning the interior.
        for (int i = 1; i < vertices.length; i++) {
            Pixel curent = vertices[i];
            lineRecordHorizontalExtents(last, curent);
            last = curent;
        }
        // Closes the ring unless the last element is the very same object as the first. The test
        // compares references, not coordinates.
        if (last != vertices[0]) {
            lineRecordHorizontalExtents(last, vertices[0]);
        }
        antimeridianWrap();
    }

    /**
     * Creates a circular polygon with the specified center and radius.
     *
     * @param center	the center of the circle as a Pixel
     * @param radius	the radius of the circle in pixels
     * @param levelOfDetail	the level of detail for the tiles in the polygon
     */
    public TilePolygon(Pixel center, int radius, int levelOfDetail) {
        int center_x = center.x >> tileSizeShift;
        int center_y = center.y >> tileSizeShift;
        // Rounds the radius to the nearest whole tile: 300 pixels gives (300 + 128) >> 8 = 1 tile,
        // and 100 pixels gives 0, the center tile only.
        radius = (radius + 128) >> tileSizeShift;
        this.levelOfDetail = levelOfDetail;
        // maxTiles must be set before the clip() calls below.
        maxTiles = 1 << levelOfDetail;
        int min = (center_y - radius);
        yMin = clip(min);
        min = center_y + radius;
        horizontalExtents = new int[clip(min) - yMin + 1][];
        // Midpoint circle algorithm
        int x = 0;
        int y = radius;
        int yi = 1;
        int err = yi - radius;
        setPoint(center_x, center_y + radius);
        setPoint(center_x, center_y - radius);
        setPoint(center_x + radius, center_y);
        setPoint(center_x - radius, center_y);

        // Each step plots the eight symmetric octant points. Because a row keeps only its extreme
        // columns, the outline alone fills the disc.
        while (x < y) {
            if (err >= 0) {
                --y;
                err -= (y << 1);
            }

            ++x;
            yi += 2;
            err += yi;
            setPoint(center_x + x, center_y + y);
            setPoint(center_x - x, center_y + y);
            setPoint(center_x + x, center_y - y);
            setPoint(center_x - x, center_y - y);
            setPoint(center_x + y, center_y + x);
            setPoint(center_x - y, center_y + x);
            setPoint(center_x + y, center_y - x);
            setPoint(center_x - y, center_y - x);
        }
        antimeridianWrap();
    }

    /**
     * Creates the parent of this TilePolygon. The parent will contain
     * all the tiles of this TilePolygon but at the next lowest level
     * of detail.
     *
     * @return the parent polygon
     */
    public TilePolygon getParent() {
        return new TilePolygon(this);
    }

    /**
     * Parent row y covers child rows 2y and 2y+1, and child column c maps to parent column c >> 1.
     */
    private TilePolygon(TilePolygon child) {
        yMin = (child.yMin >> 1);
        levelOfDetail = child.levelOfDetail - 1;
        maxTiles = child.maxTiles >> 1;
        if (child.horizontalExtents == null) {
            horizontalExtents = null;
            return;
        }
        horizontalExtents = new int[(child.yMax() >> 1) - yMin + 1][];
        for (int y = yMin; y <= yMax(); y++) {
            int[] a = child.getLine(y << 1);
            int[] b = child.getLine((y << 1) + 1);
            int[] l = mergeEndPoints(a, b);
            if (l == null) {
                continue;
            }
            int[] endPoints = new int[l.length];
            int i = 0;
            int i2 = 0;
            while (i < l.length) {
                int start = (l[i++] >> 1);
                int end = (l[i++] >> 1);
                // Merged child extents are at least one column apart, so after halving they can
                // only touch, never overlap: [0,4] and [6,9] become [0,2] and [3,4], which join
                // into [0,4].
                if (i2 > 0 && (endPoints[i2 - 1] + 1) == start) {
                    endPoints[i2 - 1] = end;
                } else {
                    endPoints[i2++] = start;
                    endPoints[i2++] = end;
                }
            }
            // Joining leaves unused slots at the end, so they are trimmed before size() and the
            // enumeration read the row.
            if (i2 != l.length) {
                endPoints = fixEndPointsArraySize(endPoints, i2);
            }
            putLine(y, endPoints);
        }
    }

    public static TilePolygon mergePolygons(TilePolygon a, TilePolygon b) {
        return new TilePolygon(a, b);
    }

    /**
     * If one side is absent or empty, the result shares the other's row arrays. Otherwise rows
     * come from mergeEndPoints, which may also return an input row itself. Level of detail and
     * maxTiles are taken from a.
     */
    private TilePolygon(TilePolygon a, TilePolygon b) {
        if ((a == null || a.horizontalExtents == null)
                && (b == null || b.horizontalExtents == null)) {
            horizontalExtents = null;
            yMin = 0;
            levelOfDetail = 0;
            maxTiles = 0;
            return;
        }
        if (a == null || a.horizontalExtents == null) {
            yMin = b.yMin;
            horizontalExtents = b.horizontalExtents;
            levelOfDetail = b.levelOfDetail;
            maxTiles = b.maxTiles;
            return;
        }
        if (b == null || b.horizontalExtents == null) {
            yMin = a.yMin;
            horizontalExtents = a.horizontalExtents;
            levelOfDetail = a.levelOfDetail;
            maxTiles = a.maxTiles;
            return;
        }
        levelOfDetail = a.levelOfDetail;
        maxTiles = a.maxTiles;
        yMin = Math.min(a.yMin, b.yMin);
        int yMax = Math.max(a.yMax(), b.yMax());
        horizontalExtents = new int[yMax - yMin + 1][];
        for (int i = yMin; i <= yMax; i++) {
            int[] x0 = a.getLine(i);
            int[] x1 = b.getLine(i);
            int[] l = mergeEndPoints(x0, x1);
            putLine(i, l);
        }
    }

    /**
     * Compute the area of the polygon in tiles. Since the dimensions of the
     * tiles may vary with latitude, the area in square kilometers can not be
     * computed.
     *
     * @return the area of the polygon in tiles.
     */
    public long size() {
        if (horizontalExtents == null) {
            return 0;
        }

        long s = 0;
        for (int y = yMin; y <= yMax(); y++) {
            int[] x = getLine(y);
            if (x == null) {
                continue;
            }
            for (int i = 0; i < x.length; i += SIZE) {
                int from = x[i];
                int to = x[i + 1];
                // Both ends are inclusive: extents [2,5] and [9,9] count 4 + 1 = 5 tiles.
                s += (to - from + 1);
            }
        }
        return s;
    }

    /**
     * Return an enumeration of all the tiles included in the polygon
     *
     * @return an enumeration of the quadkeys of the tiles in the polygon
     */
    public Enumeration tiles() {
        return new TileEnumeration();
    }

    /**
     * Add a horizontal extent to the polygon description
     *
     * @param y	the y index of the row
     * @param horizontalExtents	the horizontal extents of the polygon on the row
     */
    private void putLine(int y, int[] horizontalExtents) {
        this.horizontalExtents[y - yMin] = horizontalExtents;
    }

    /**
     * Return the horizontal extents for a selected row (l=LEFT, r=RIGHT)
     *
     * @param y	the y index of the desired row
     * @return an array containing x values for LEFT and RIGHT
     */
    private int[] getLine(int y) {
        if (horizontalExtents == null
                || y < yMin
                || y > yMax()) {
            return null;
        }
        return horizontalExtents[y - yMin];
    }

    /**
     * Determine the greatest y value of all defined rows
     *
     * @return the greatest y value of all defined rows
     */
    private int yMax() {
        // Requires horizontalExtents to be non-null, so callers test for the empty polygon first.
        return yMin + horizontalExtents.length - 1;
    }

    private int clip(int x) {
        if (x < 0) {
            return 0;
        }
        if (x > maxTiles - 1) {
            return maxTiles - 1;
        }
        return x;
    }

    /**
     * Rows outside the map are ignored. The first point on a row creates the extent [x, x], and
     * later points only widen it, so a row built here holds a single extent.
     */
    private void setPoint(int x, int y) {
        int[] line = getLine(y);
        if (line == null) {
            if (y < 0 || y >= maxTiles) {
                return;
            }
            line = new int[SIZE];
            putLine(y, line);
            line[LEFT] = x;
            line[RIGHT] = x;
        } else {
            if (x < line[LEFT]) {
                line[LEFT] = x;
            } else if (x > line[RIGHT]) {
                line[RIGHT] = x;
            }
        }
    }

    /**
     * Traces one edge in tile space, passing every tile the segment crosses to setPoint. dx and dy
     * are scaled by 256 to match the pixel-squared error term below.
     */
    private void lineRecordHorizontalExtents(Pixel from, Pixel to) {
        int x1 = from.x;
        int y1 = from.y;
        int x2 = to.x;
        int y2 = to.y;
        long dx = (long) Math.abs(x1 - x2) << tileSizeShift;
        long dy = (long) Math.abs(y1 - y2) << tileSizeShift;
        int switchXY = 0;
        int startPointOffset = 0;
        int endPointOffset = 0;
        // Steep edges are rotated so x is always the major axis. Using -y - 1 rather than -y keeps
        // tiles intact: pixel rows 256k..256k+255 map to tile column -k - 1, which -tile_x - 1 on
        // output turns back into k.
        if (dy > dx) {
            switchXY = 1;
            long t = x1;
            x1 = -y1 - 1;
            y1 = (int) t;
            t = x2;
            x2 = -y2 - 1;
            y2 = (int) t;
            t = dy;
            dy = dx;
            dx = t;
        }
        int incx, incy;
        if (x1 < x2) {
            incx = 1;
            startPointOffset = 0;
        } else {
            incx = -1;
            startPointOffset = 1;
        }
        if (y1 < y2) {
            incy = 1;
            endPointOffset = 0;
        } else {
            incy = -1;
            endPointOffset = 1;
        }
        // Reverses edges whose x and y steps differ in sign. The offsets are then 0 and 1, so
        // swapping them is the same as recomputing them for the reversed direction.
        if (incx != incy) {
            incx = -incx;
            incy = -incy;
            long t = y2;
            y2 = y1;
            y1 = (int) t;
            t = x2;
            x2 = x1;
            x1 = (int) t;
            t = endPointOffset;
            endPointOffset = startPointOffset;
            startPointOffset = (int) t;
        }
        int x = x1;
        int y = y1;
        int tile_x = x >> tileSizeShift;
        int tile_y = y >> tileSizeShift;
        int tile_x2 = x2 >> tileSizeShift;
        int tile_y2 = y2 >> tileSizeShift;

        // The reference corner lies on the start tile's trailing side in both x and y. An offset
        // of 1 selects the far edge when stepping negatively.
        x1 = (tile_x + startPointOffset) << tileSizeShift;
        y1 = (tile_y + endPointOffset) << tileSizeShift;

        // e is the cross product of the edge with the start point, both taken relative to that
        // corner. Each column step adds dy, and once e exceeds dx the edge has crossed into the
        // next tile row.
        long e = (long) (x2 - x1) * (long) (y - y1) - ((long) (x - x1) * (long) (y2 - y1));

        if (incx != incy) {
            e = -e;
        }

        // Terminates because incx always points from tile_x toward tile_x2.
        while (true) {
            if (switchXY != 0) {
                setPoint(tile_y, -tile_x - 1);
            } else {
                setPoint(tile_x, tile_y);
            }

            if (tile_x == tile_x2) {
                break;
            }

            tile_x += incx;
            e += dy;
            if (e > dx) {
                e -= dx;
                tile_y += incy;
            }
        }
        // Makes sure the end tile is recorded even when the column walk finished on a different
        // row.
        if (tile_y != tile_y2) {
            if (switchXY != 0) {
                setPoint(tile_y2, -tile_x2 - 1);
            } else {
                setPoint(tile_x2, tile_y2);
            }

        }
    }

    /**
     * Divide horizontal extends that cross +/- 180 degrees into two horizontal
     * extents.
     */
    private void antimeridianWrap() {
        // Folds columns shifted out of range by TileRectangle.antimeridianWrap back into
        // 0..maxTiles-1 and splits rows that run past the map edge.
        for (int y = yMin; y <= yMax(); y++) {
            int[] horizontalExtent = getLine(y);
            if (horizontalExtent != null) {
                if (horizontalExtent[LEFT] < 0 || horizontalExtent[LEFT] >= maxTiles) {
                    int lng = horizontalExtent[LEFT];
                    // maxTiles is a power of two, so & (maxTiles - 1) acts as a modulo that also
                    // works for negatives. Both ends move by the same multiple of maxTiles: with
                    // maxTiles 8, [-2, 1] becomes [6, 9].
                    horizontalExtent[LEFT] &= (maxTiles - 1);
                    lng -= horizontalExtent[LEFT];
                    horizontalExtent[RIGHT] -= lng;
                }
                // count >= 0 means the extent wraps onto columns 0..count. [6, 9] gives count 1
                // and splits into [0, 1] and [6, 7]. If the wrapped part reaches LEFT - 1, the row
                // is full and becomes [0, maxTiles - 1].
                int count = horizontalExtent[RIGHT] - maxTiles;
                if (count >= 0) {
                    if (count < horizontalExtent[LEFT] - 1) {
                        int[] left = new int[]{0, count, horizontalExtent[LEFT], maxTiles - 1};
                        putLine(y, left);
                    } else {
                        horizontalExtent[LEFT] = 0;
                        horizontalExtent[RIGHT] = (maxTiles - 1);

                    }
                }
            }
        }
    }

    /**
     * Create a single sorted list of horizontal extents from two lists. If two
     * horizontal extends in the two list describe overlapping areas the two
     * horizontal extents are merged in to one horizontal extent.
     *
     * @param l0	horizontal extent list 0
     * @param l1 horizontal extend list 1
     * @return a list of horizontal extends
     */
    public static int[] mergeEndPoints(int[] l0, int[] l1) {
        // Each input must be a sorted list of non-overlapping [start, end] pairs. When one side is
        // null, the other array itself is returned, not a copy.
        if (l0 == null && l1 == null) {
            return null;
        }
        if (l0 == null) {
            return l1;
        }
        if (l1 == null) {
            return l0;
        }
        int[] newEndPoints = new int[l0.length + l1.length];
        int i0 = 0;
        int i1 = 0;
        int start0 = -1;
        int end0 = -1;
        int start1 = -1;
        int end1 = -1;
        boolean getNext0 = true;
        boolean end0reached = false;
        boolean getNext1 = true;
        boolean end1reached = false;
        int i = 0;

        while (true) {
            if (getNext0) {
                getNext0 = false;
                if (i0 < l0.length) {
                    start0 = l0[i0++];
                    end0 = l0[i0++];
                } else {
                    end0reached = true;
                }
            }
            if (getNext1) {
                getNext1 = false;
                if (i1 < l1.length) {
                    start1 = l1[i1++];
                    end1 = l1[i1++];
                } else {
                    end1reached = true;
                }
            }
            if (end0reached && end1reached) {
                break;
            } else if (end0reached) {
                newEndPoints[i++] = start1;
                newEndPoints[i++] = end1;
                getNext1 = true;
                continue;
            } else if (end1reached) {
                newEndPoints[i++] = start0;
                newEndPoints[i++] = end0;
                getNext0 = true;
                continue;
            }

            // Extents that overlap or touch are merged, so [1,3] and [4,6] become [1,6]. On
            // partial overlap, the extent ending first is dropped and the survivor's start is
            // pulled back; the survivor stays pending and can absorb further extents.
            if (end0 >= (start1 - 1)) {
                if (start0 > end1 + 1) {
                    newEndPoints[i++] = start1;
                    newEndPoints[i++] = end1;
                    getNext1 = true;
                } else if (start0 <= start1 && end0 >= end1) {
                    // extent 1 lies within extent 0
                    getNext1 = true;
                } else if (start0 >= start1 && end0 <= end1) {
                    // extent 0 lies within extent 1
                    getNext0 = true;
                } else if (start0 < start1) {
                    getNext0 = true;
                    start1 = start0;
                } else if (end0 > end1) {
                    getNext1 = true;
                    start0 = start1;
                } else {
                    throw new RuntimeException("imposible");
                }
            } else {
                newEndPoints[i++] = start0;
                newEndPoints[i++] = end0;
                getNext0 = true;
            }
        }
        // Merging can leave fewer pairs than the inputs held, so the spare tail is trimmed.
        if (i != newEndPoints.length) {
            newEndPoints = fixEndPointsArraySize(newEndPoints, i);
        }

        return newEndPoints;
    }

    /**
     * lastIndex is the number of leading entries kept, not the index of the last one.
     */
    static int[] fixEndPointsArraySize(int[] endPoints, int lastIndex) {
        int[] eP = new int[lastIndex];
        System.arraycopy(endPoints, 0, eP, 0, lastIndex);
        return eP;
    }

    /**
     * An Enumeration of all the tiles included in the TilePolygon. All tiles
     * are returned for the level of detail of the Polygon.
     */
    private class TileEnumeration implements Enumeration {

        private int currentX;
        private int currentY;
        private int endPointIndex;
        private Object next;

        TileEnumeration() {
            currentY = yMin;
            // -1 means the current row has not been started. Otherwise endPointIndex points at the
            // LEFT of the extent being walked.
            endPointIndex = -1;
            // The next tile is fetched one step ahead, so hasMoreElements is just a null check.
            this.next = getNext();
        }

        public boolean hasMoreElements() {
            return next != null;
        }

        public Object nextElement() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            Object ret = next;
            next = getNext();
            return ret;
        }

        /**
         * Get the next tile in the enumeration. All tiles are returned for the
         * level of detail of the Polygon.
         *
         * @return Returns the next tile in the enumeration and null if there
         * are no tiles left in the enumeration.
         */
        private Object getNext() {
            if (horizontalExtents == null) {
                return null;
            }
            while (currentY <= yMax()) {
                int[] horizontalExtent = getLine(currentY);

                if (horizontalExtent != null) {
                    if (endPointIndex == -1) {
                        endPointIndex = 0;
                        //Get rows start position
                        if (horizontalExtent != null) {
                            currentX = horizontalExtent[LEFT];
                        }

                    }

                    Tile t = new Tile(currentX, currentY, levelOfDetail);
                    Object ret = t.getQuadKey();

                    // At an extent's RIGHT, the walk moves to the next extent's LEFT in the same
                    // row, or to the next row once all pairs are used.
                    if (horizontalExtent != null && currentX == horizontalExtent[endPointIndex + 1]) {
                        //If end of row then increase row
                        endPointIndex += 2;
                        if (endPointIndex >= horizontalExtent.length) {
                            currentY++;
                            endPointIndex = -1;
                        } else {
                            currentX = horizontalExtent[endPointIndex];
                        }

                    } else {
                        currentX++;
                    }
                    return ret;
                }
                // Rows without coverage are skipped without returning a tile.
                currentY++;
            }
            return null;
        }
    }
}
