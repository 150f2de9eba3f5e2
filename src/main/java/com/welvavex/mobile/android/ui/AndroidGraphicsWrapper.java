/*
 * Adapts the GraphicsWrapper drawing calls to an Android Canvas. Every shape call shares one
 * Paint, and each call sets the paint's style, and sometimes its stroke width and cap, before
 * drawing. Calls given as x, y, width and height are turned into the left, top, right and bottom
 * edges that Canvas expects. The current color is kept in a field with its alpha forced to opaque;
 * fillTriangle overrides it for one draw and then puts it back. drawImage places bitmaps by anchor
 * flags, using translateToTopLextXy to find the top-left corner.
 */
package com.welvavex.mobile.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.util.Vector;

public class AndroidGraphicsWrapper implements GraphicsWrapper
{
    /**
     * Target of every draw, clip and translate call; getWrapped hands it out unchanged.
     */
    Canvas canvas;
    /**
     * Last color passed to setColor, with the alpha byte set. It starts at 0, so the paint has
     * zero alpha until setColor is called.
     */
    int color;
    Paint paint;
    /**
     * Reused by the seven-argument fillTriangle, which resets it before each triangle.
     */
    Path path;
    
    public AndroidGraphicsWrapper(Canvas canvas)
    {
        this.canvas = canvas;
        this.color = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        path = new Path();
    }
    
    @Override
    public void clipRect(int x, int y, int width, int height)
    {
        // Canvas.clipRect intersects with the current clip, so this can only shrink the drawable
        // area; setClip is the call that can widen it.
        canvas.clipRect(x, y, x+width, y+height);
    }

    @Override
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        paint.setStyle(Style.STROKE);
        // useCenter false draws only the curved edge, with no lines to the center; the Canvas
        // reads the angles as degrees.
        canvas.drawArc(new RectF(x, y, x+width, y+height), startAngle, arcAngle, false, paint);
    }

    @Override
    public void drawImage(ImageWrapper image, int x, int y, int anchor)
    {
        // The cast means any ImageWrapper other than AndroidImageWrapper throws
        // ClassCastException. A null wrapper or a wrapper with no decoded bitmap is skipped
        // without drawing.
        if(image != null && ((AndroidImageWrapper)image).getImage() != null)
        {
            int[] resultXy = translateToTopLextXy(x,y, image.getWidth(), image.getHeight(),anchor);
            // A null paint draws the bitmap as it is, so the current color and style have no
            // effect on images.
            canvas.drawBitmap(((AndroidImageWrapper)image).getImage(), resultXy[0], resultXy[1], null);
        }
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2)
    {
        paint.setStyle(Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }
    
    @Override
    public void drawLine(int x1, int y1, int x2, int y2, int width)
    {
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Cap.ROUND);
        canvas.drawLine(x1, y1, x2, y2, paint);
        // Width 0 is the hairline stroke that the other stroke calls expect. The cap stays ROUND
        // for later calls.
        paint.setStrokeWidth(0);
    }

    @Override
    public void drawRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha)
    {
        paint.setStyle(Style.STROKE);
        // Draws the int ARGB array directly; offset and scanLength pick the starting index and the
        // row stride, and processAlpha decides whether each pixel's alpha byte is honored.
        canvas.drawBitmap(rgbData, offset, scanLength, x, y, width, height, processAlpha, null);
    }

    @Override
    public void drawRect(int x, int y, int width, int height)
    {
        paint.setStyle(Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        paint.setStyle(Style.STROKE);
        // Very wide, short boxes get pill-shaped corners instead of the caller's radii. Example:
        // width 80 and height 10 give 80/8 = 10 >= 10, so the radii are 5 and 10; with width 79,
        // 79/8 = 9 < 10 and arcWidth/arcHeight are used.
        if( (width / 8) >= height )
        {
            canvas.drawRoundRect(new RectF(x, y, x+width, y+height), height / 2.0F, (float)(height), paint);
        }
        else
        {
            canvas.drawRoundRect(new RectF(x, y, x+width, y+height), arcWidth, arcHeight, paint);   
        }
    }

    @Override
    public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
    {
        paint.setStyle(Style.FILL);
        canvas.drawArc(new RectF(x, y, x+width, y+height), startAngle, arcAngle, true, paint);
    }

    @Override
    public void fillRect(int x, int y, int width, int height)
    {
        paint.setStyle(Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        paint.setStyle(Style.FILL);
        
        // Same corner rule as drawRoundRect, applied to a filled shape.
        if( (width / 8) >= height )
        {
            canvas.drawRoundRect(new RectF(x, y, x+width, y+height), height / 2.0F, (float)(height), paint);
        }
        else
        {
            canvas.drawRoundRect(new RectF(x, y, x+width, y+height), arcWidth, arcHeight, paint);    
        }
       
        
    }

    @Override
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // The seven-argument overload draws from the path field, which is started empty first.
        path = new Path();
        // Draws in the current color field, which the seven-argument overload restores afterwards.
        fillTriangle(x1,y1,x2,y2,x3,y3,getColor());
    }
    
    @Override
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color)
    {
        paint.setStyle(Style.FILL);
        // Forces the alpha to opaque, so a plain 0xRRGGBB value draws solid. The stored color
        // field is not changed.
        paint.setColor(color | (255 << 24));
        path.reset();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, paint);
        // Puts the stored color back so the triangle's color does not carry over into later draws.
        paint.setColor(this.color);
    }

    @Override
    public int getClipHeight()
    {
        // getClipBounds reports the clip in the current translated coordinates, so the result
        // changes after translate.
        return canvas.getClipBounds().bottom - canvas.getClipBounds().top;
    }

    @Override
    public int getClipWidth()
    {
        return canvas.getClipBounds().right - canvas.getClipBounds().left;
    }

    @Override
    public int getClipX()
    {
        return canvas.getClipBounds().left;
    }

    @Override
    public int getClipY()
    {
        return canvas.getClipBounds().top;
    }

    @Override
    public int getColor()
    {
        return this.color;
    }

    @Override
    public void setClip(int x, int y, int width, int height)
    {
        // Intersecting and then uniting with the same rectangle leaves the clip equal to that
        // rectangle. Example: a clip of 0..100 and setClip over 50..150 give 50..100 after the
        // intersect, then 50..150 after the union, which is wider than clipRect would allow.
        canvas.clipRect(x, y, x + width, y + height, Region.Op.INTERSECT);
        canvas.clipRect(x, y, x + width, y + height, Region.Op.UNION);

        
    }

    @Override
    public void setColor(int color)
    {
        // ORing with 255<<24 sets the top byte to 0xFF: 0x00FF0000 becomes 0xFFFF0000, and any
        // alpha the caller passes is overridden.
        this.color = color | (255 << 24);
        paint.setColor(this.color);
    }

    @Override
    public void translate(int x, int y)
    {
        // Moves the Canvas origin; the shift adds up over calls and applies to all later drawing
        // and clip queries.
        canvas.translate(x, y);
    }

    @Override
    public Object getWrapped()
    {
        return canvas;
    }

    // Stroke styles are not supported
    @Override
    public void setStrokeStyle(int style)
    {
    	
    }
    
    /**
     * Turns an anchor point into the image's top-left corner. Vertical flags are checked in the
     * order TOP, BOTTOM, VCENTER; horizontal flags are checked as RIGHT, then HCENTER. With no
     * matching flag the point is used as the top or left edge. Example: BOTTOM|HCENTER at (100,
     * 50) for a 40x20 image gives (80, 30).
     */
    protected int[] translateToTopLextXy(int x, int y, int pictureWidth, int pictureHeight, int anchorPoint)
    {
        int resultX, resultY;
        
        //Vertical Alignment
        if((anchorPoint & TOP) == TOP)
        {
            resultY = y;
        }
        else if ((anchorPoint & BOTTOM) == BOTTOM)
        {
            resultY = y - pictureHeight;
        }
        else if ((anchorPoint & VCENTER) == VCENTER)
        {
            // Integer division: an odd height of 21 moves the image up by 10, not 10.5.
            resultY = y - (pictureHeight / 2);
        }
        else
        {
            resultY = y;
        }

        //Horizontal Alignment
        if ((anchorPoint & RIGHT) == RIGHT)
        {
            resultX = x - pictureWidth;
        }
        else if( (anchorPoint & HCENTER) == HCENTER )
        {
            resultX = x - (pictureWidth / 2);
        }
        else
        {
            resultX = x;
        }
        
        return new int[] {resultX,resultY};
    }

    @Override
    public void drawPath(Vector<Integer> x, Vector<Integer> y) {
        // A local Path, so this call never disturbs the field used by fillTriangle.
        Path path = new Path();  
        // These settings stay on the shared paint after the call; only the stroke width is reset
        // at the end, so later strokes keep the round join and cap.
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);  
        paint.setStrokeWidth(4); 

        // The loop runs over x's size, so y must hold at least as many points or elementAt throws.
        // Empty vectors leave the path empty and nothing is drawn.
        for (int i=0; i<x.size(); i++)
        {
        		if (i == 0)
        			path.moveTo(x.elementAt(i), y.elementAt(i));
        		else
        		{
        			path.lineTo(x.elementAt(i), y.elementAt(i));
        		}
        }
        	
		canvas.drawPath(path, paint);
        paint.setStrokeWidth(0);
	}
    
}
