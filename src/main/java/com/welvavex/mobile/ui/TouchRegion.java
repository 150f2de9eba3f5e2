package com.welvavex.mobile.ui;

import com.welvavex.mobile.util.XYCoordinates;

import java.util.Vector;

/**
 * This is a helper class to assist with helping define touch regions
 * on the screen.
 * 
 */
public class TouchRegion
{
	//The x coordinate of the start of the touch region
	private int x;
	//The y coordinate of the start of the touch region
	private int y;
	//The width of the touch region
	private int regionWidth;
	//The height of the touch region
	private int regionHeight;
	//This is a boolean as to whether this touch region will respond
	private boolean touchable;

	public TouchRegion()
	{
		this.x = 0;
		this.y = 0;
		// A size of -1 marks an unset region. contains is then false for every point, because no x
		// satisfies both x >= 0 and x <= -1.
		this.regionWidth = -1;
		this.regionHeight = -1;
		this.touchable = true;
	}
	
	public TouchRegion(boolean isTouchable)
	{
		this.x = 0;
		this.y = 0;
		this.regionWidth = -1;
		this.regionHeight = -1;
		this.touchable = isTouchable;
	}

	public TouchRegion(int x, int y, int regionWidth, int regionHeight)
	{
		this.x = x;
		this.y = y;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
		this.touchable = true;
	}

	public TouchRegion(int x, int y, int regionWidth, int regionHeight, boolean isTouchable)
	{
		this.x = x;
		this.y = y;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
		this.touchable = isTouchable;
	}

	public void setRegion(int x, int y, int regionWidth, int regionHeight)
	{
		this.x = x;
		this.y = y;
		this.regionWidth = regionWidth;
		this.regionHeight = regionHeight;
	}

	public void setX(int x)
	{
		this.x = x;
	}
	
	public int getX()
	{
		return this.x;
	}
	
	public int getY()
	{
		return this.y;
	}
	
	public int getRegionWidth()
	{
		return this.regionWidth;
	}
	
	public int getRegionHeight()
	{
		return this.regionHeight;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	public void setRegionWidth(int regionWidth)
	{
		this.regionWidth = regionWidth;
	}

	public void setRegionHeight(int regionHeight)
	{
		this.regionHeight = regionHeight;
	}

	public boolean contains(int x, int y)
	{
		// Both edges are inclusive, so a region at x 0 with width 10 accepts x from 0 through 10,
		// which is 11 columns. A region that is not touchable rejects every point.
		return ((x >= this.x) && (x <= this.x + this.regionWidth) && (y >= this.y) && (y <= this.y + this.regionHeight) && this.touchable);
	}
	
	public boolean isTouchable()
	{
		return this.touchable;
	}

	public void setSensitivity(boolean touchable)
	{
		this.touchable = touchable;
	}
	
	/**
	 * Tracks vertical movement against the first stored point.
	 * Returns 1 or -1 once the movement reaches the threshold, 0 otherwise.
	 */
	public static int upOrDown(int x, int y, int threshold, Vector anchor, boolean force)
	{
		// anchor holds one point, and only its y is compared. threshold is the movement needed.
		// The anchor moves only when the threshold is reached or force is set, so small
		// moves add up. Example: anchor y 100, threshold 20. Then y 115 returns 0, and y 121
		// returns 1 and moves the anchor to 121. force re-anchors and always returns 0.
		int returnVal = 0;
		int diff = 0;
		
		if(!anchor.isEmpty())
		{
			diff = y - ((XYCoordinates)anchor.firstElement()).getY();
		}
		
		if(force)
		{
			anchor.removeAllElements();
			anchor.addElement(new XYCoordinates(x, y));
		}
		else if(anchor.isEmpty())
		{
			anchor.addElement(new XYCoordinates(x, y));
		}
		else if(Math.abs(diff) >= threshold)
		{
			anchor.removeAllElements();
			anchor.addElement(new XYCoordinates(x, y));
			if(diff > 0)
			{
				returnVal = 1;
			}
			else
			{
				returnVal = -1;
			}
		}
		
		return returnVal;
	}
	
	/**
	 * touchable is left as it was. Only the bounds return to the unset state.
	 */
	public void clearRegion()
	{
		this.x = 0;
		this.y = 0;
		this.regionWidth = -1;
		this.regionHeight = -1;
	}

	public void drawRegion(GraphicsWrapper g)
	{
		g.drawRect(x, y, regionWidth, regionHeight);
	}
	
	public void fillRegion(GraphicsWrapper g)
	{
		g.fillRect(x, y, regionWidth, regionHeight);
	}

}
