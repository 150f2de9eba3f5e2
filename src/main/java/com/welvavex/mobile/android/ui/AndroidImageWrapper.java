/*
 * Wraps an Android Bitmap as an ImageWrapper. The bitmap is either decoded from a stream or
 * supplied directly. The wrapper reports size, copies pixels, builds rotated copies and gives a
 * graphics context that draws into the bitmap.
 */
package com.welvavex.mobile.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.welvavex.mobile.ui.GraphicsWrapper;
import com.welvavex.mobile.ui.ImageWrapper;

import java.io.InputStream;

public class AndroidImageWrapper implements ImageWrapper
{

    Bitmap image;

    public AndroidImageWrapper(InputStream in)
    {
        // BitmapFactory returns null for data it cannot decode; the size methods then throw, and
        // AndroidGraphicsWrapper.drawImage skips the image.
        image = BitmapFactory.decodeStream(in);
    }

    public AndroidImageWrapper(Bitmap image)
    {
        this.image = image;
    }

    @Override
    public int getHeight()
    {
        return image.getHeight();
    }

    @Override
    public void getRGB(int[] rgbData, int offset, int scanLength, int x, int y, int width, int height)
    {
        image.getPixels(rgbData, offset, scanLength, x, y, width, height);
    }

    @Override
    public int getWidth()
    {
        return image.getWidth();
    }

    @Override
    public ImageWrapper rotate(int angle)
    {
        Matrix matrix = new Matrix();
        // Only ROTATE_180 sets a rotation. Any other angle leaves the identity matrix, so the
        // result is a plain copy.
        if(angle == ROTATE_180) {
        	matrix.setRotate(180,(float)image.getWidth()/2, (float)image.getHeight()/2);
        }
        return new AndroidImageWrapper(Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true));
    }

    public Bitmap getImage()
    {
        return image;
    }

    @Override
    public GraphicsWrapper getGraphics()
    {
        // Canvas only accepts a mutable bitmap, and drawing through the returned wrapper changes
        // this image in place.
        return new AndroidGraphicsWrapper(new Canvas(image));
    }

}
