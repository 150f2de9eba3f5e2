/*
 * Describes one map layer: its display name, server identifier, one-character type id, zoom limits
 * and an estimated tile size. Instances are equal when their server identifiers match. hashCode
 * uses only that identifier, so two types that differ only in name or id count as the same layer.
 */
package com.welvavex.mobile.android.map;

/**
 * This class represents one of the supported map types in the Welvavex Mobile app 
 *
 */
public class WelvavexMapType
{
	private String name;
	private String serverId;
	private char id;
	private int minZoom;
	private int maxZoom;
	/**
	 * Highest zoom the server provides tiles for; the downloader skips requests above it.
	 */
	private int maxServerZoom;
	private int estimatedTileSizeKb;
	
	/**
	 * The shorter constructors set the server zoom limit to maxZoom; this one also sets the size
	 * estimate to 0.
	 */
	public WelvavexMapType( String mapTypeName, String serverIdentifier, char mapTypeId,
			int minimumZoomLevel, int maximumZoomLevel)
	{
		this(mapTypeName, serverIdentifier, mapTypeId, minimumZoomLevel, maximumZoomLevel, maximumZoomLevel, 0);
	}	
	
	public WelvavexMapType( String mapTypeName, String serverIdentifier, char mapTypeId,
			int minimumZoomLevel, int maximumZoomLevel, int estimatedTileSizeKb)
	{
		this(mapTypeName, serverIdentifier, mapTypeId, minimumZoomLevel, maximumZoomLevel, maximumZoomLevel, estimatedTileSizeKb);
	}	
	public WelvavexMapType( String mapTypeName, String serverIdentifier, char mapTypeId,
			int minimumZoomLevel, int maximumZoomLevel, int maximumServerZoomLevel,  int estimatedTileSizeKb)
	{
		this.name = mapTypeName;
		this.serverId = serverIdentifier;
		this.id = mapTypeId;
		this.minZoom = minimumZoomLevel;
		this.maxZoom = maximumZoomLevel;
		this.maxServerZoom = maximumServerZoomLevel;
		this.estimatedTileSizeKb = estimatedTileSizeKb;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getServerId()
	{
		return serverId;
	}
	
	public char getId()
	{
		return id;
	}
	
	public int getMinZoom()
	{
		return minZoom;
	}
	
	public int getMaxZoom()
	{
		return maxZoom;
	}
	
	public int getMaxServerZoom()
	{
		return maxServerZoom;
	}
	/**
	 * Example: 25 KB gives 25 * 1024 = 25600 bytes; the long multiply avoids int overflow for
	 * large estimates.
	 */
	public long getEstimatedTileSizeBytes()
	{
		return estimatedTileSizeKb * 1024L;
	}
	
    public static WelvavexMapType getDefaultMapType() {
        return new WelvavexMapType("Topo", "Topo", 't', 2, 16, 25);
    }

    /**
     * Only the type with id 'u' is not downloadable.
     */
    public boolean isDownloadable() {
        if (id == 'u') {
            return false;
        } else {
            return true;
        }
    }

	
	public boolean equals( Object o)
	{
		if (o == null)
		{
			return false;
		}
		else if (o == this)
		{
			return true;
		}
		else if ( ! (o instanceof WelvavexMapType))
		{
			return false;
		}
		WelvavexMapType other = (WelvavexMapType)o;
		if (this.serverId.equals(other.serverId))
		{
			return true;
		}
		//No match
		return false;
	}
	
	public String toString()
	{
		return name;
	}
	
	public int hashCode()
	{
		final int PRIME = 31;
		int result = 17;
		// A null serverId hashes to 31 * 17 = 527.
		result = PRIME * result + (this.serverId == null ? 0 : this.serverId.hashCode());
		return result;
	}
	
}
