/*
 * Requests one map tile from the server, addressed either by quadKey or by x/y/z together with a
 * map type, and keeps the raw bytes. After the request, the caller reads the bytes with
 * getTileData, the content type with getMimeType and the caching decision with cacheTile; the last
 * two come from the response headers. An authorization failure clears the stored session key
 * before the parent's failure handling runs.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.NotAuthorizedException;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class GetTile extends RestAPIMethod
{
    private char mapType;
    private int x;
    private int y;
    private int z;
    private String quadKey;
    private byte[] tileData;
    /**
     * Boxed so that null can mean "not yet worked out"; cacheTile fills it on its first call and
     * reuses it afterwards.
     */
    private Boolean cacheTile;

    public GetTile(RestAPISuccessFailureListener responseListenerr,  int x, int y, int z, char mapType)
    {
        super(responseListenerr);
        this.x = x;
        this.y = y;
        this.z = z;
        this.mapType = mapType;
    }

    /**
     * With this constructor x, y and z stay 0, and getParameters ignores them as long as quadKey
     * is non-empty.
     */
    public GetTile(RestAPISuccessFailureListener responseListenerr,  String quadKey, char mapType)
    {
        super(responseListenerr);
        this.quadKey = quadKey;
        this.mapType = mapType;
    }

    protected String getMethodName()
    {
        return "Mapping.GetTile";
    }

    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    protected boolean isEncryptionRequired()
    {
        return false;
    }

    protected int getAcceptFormat()
    {
        return FORMAT_BINARY;
    }

    protected byte[] getPostData()
    {
        return null;
    }

    protected Hashtable getParameters()
    {
        Hashtable param = new Hashtable();

        // A non-empty quadKey always wins. A null or empty key falls back to coordinates, so a
        // tile built from "" sends x=0, y=0, z=0.
        if (quadKey != null && quadKey.length() > 0)
        {
            param.put("quadKey", quadKey);
        }
        else
        {
            param.put("x", (x + ""));
            param.put("y", (y + ""));
            param.put("z", (z + ""));
        }
        // The map type is converted to its string form for both addressing modes.
        param.put("mapType", TileSystem.getMapTypeString(mapType));
        return param;
    }

    protected void processData(byte[] result) throws Exception
    {
        this.tileData = result;
    }

    protected void failure(Exception e)
    {
        // On NotAuthorizedException the session key is cleared and its timestamp set to -1,
        // dropping the key the server rejected before super.failure runs.
        if (e instanceof NotAuthorizedException)
        {
            ConfigurationManager.sessionKey.set("");
            ConfigurationManager.sessionKeyTimeStamp.set((long) -1);
        }
        super.failure(e);
    }

    public String getQuadKey()
    {
        return quadKey;
    }

    public char getMapType()
    {
        return mapType;
    }

    public int getTileX()
    {
        return x;
    }

    public int getTileY()
    {
        return y;
    }

    public int getTileZ()
    {
        return z;
    }

    public byte[] getTileData()
    {
        return tileData;
    }

    public String getMimeType()
    {
        // Only the first content-type value is returned, and null when the header is missing or
        // has no values.
        List types = getResponseHeaderVal("content-type");
        if (types != null && types.size() > 0)
        {
            return (String) types.get(0);
        }
        return null;
    }

    /**
     * Can the returned tile be put into the cache. The returned tile is to be cached unless
     * "no-cache" cache-control is returned in the response headers
     */
    public boolean cacheTile()
    {
        // Every cache-control value is scanned, and any value containing no-cache makes the answer
        // false. With no such header the tile is cached, and the answer is kept for later calls.
        if (cacheTile == null)
        {
            cacheTile = new Boolean(true);
            List cacheControl = getResponseHeaderVal("cache-control");
            if (cacheControl != null)
            {
                for (Iterator iter = cacheControl.iterator(); iter.hasNext();)
                {
                    String element = ((String) iter.next()).toLowerCase();
                    // The header value must contain "no-cache" after lowercasing. A combined
                    // value such as "no-cache, no-store" also matches.
                    if (element.indexOf("no-cache") >= 0)
                    {
                        cacheTile = new Boolean(false);
                    }
                }
            }
        }
        return cacheTile.booleanValue();
    }
    
    /**
     * Clears only the tile bytes. The key, the coordinates and any cached cacheTile answer are
     * kept.
     */
    public void reset()
    {
        tileData = null;
    }
}
