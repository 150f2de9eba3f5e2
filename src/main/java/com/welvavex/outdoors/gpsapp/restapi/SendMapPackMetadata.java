/*
 * Posts descriptions of map packs to the web API as a JSON array. Each pack becomes one object
 * with its name, maximum zoom, optional client id, last-update time, bounding box and map types.
 * getPostData builds the whole body in memory with Android's JsonWriter. The reply is accepted as
 * a stream, but both processData overloads ignore it. The request targets the relative path
 * "MapPack" and requires an auth token.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonWriter;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.network.restapi.WebApiMethod;
import com.welvavex.outdoors.gpsapp.dao.MapPack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SendMapPackMetadata extends WebApiMethod {

    private ArrayList<MapPack> mapPacks;
    
    /**
     * The pattern writes a literal Z, and the formatter below is set to UTC to match; 0 ms formats
     * as "1970-01-01T00:00:00Z".
     */
    public static final String lastUpdateFormatString = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public SendMapPackMetadata(ArrayList<MapPack> mapPacks, RestAPISuccessFailureListener listener) {
        super(listener);
        this.mapPacks = mapPacks;
    }

    @Override
    protected byte[] getPostData() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The writer buffers its output, so stream holds the complete JSON only after writer.close
        // flushes it.
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream));
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent calls
        // from sharing one.
        SimpleDateFormat lastUpdateFormat = new SimpleDateFormat(lastUpdateFormatString);
        lastUpdateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            writer.beginArray();

            for (MapPack mapPack : mapPacks) {
                writer.beginObject();
                writer.name("Name");
                writer.value(mapPack.getName());
                writer.name("Zoom");
                writer.value(mapPack.getMaxZoom());
                // When the pack has no client id, the Uuid key is left out entirely rather than
                // written as null.
                if (mapPack.getClientGuid() != null) {
                    writer.name("Uuid");
                    writer.value(mapPack.getClientGuid());
                }
                writer.name("UpdatedAt");
                writer.value(lastUpdateFormat.format(new Date(mapPack.getLastUpdated())));
                // The top-left corner is the north and west boundary of the pack's region, and the
                // bottom-right corner is the south and east boundary.
                writer.name("TopLeftLat");
                writer.value(mapPack.getGeoRegion().getNorthBoundary());
                writer.name("TopLeftLon");
                writer.value(mapPack.getGeoRegion().getWestBoundary());
                writer.name("BottomRightLat");
                writer.value(mapPack.getGeoRegion().getSouthBoundary());
                writer.name("BottomRightLon");
                writer.value(mapPack.getGeoRegion().getEastBoundary());
                writer.name("Types");
                writer.beginArray();
                for(String type : mapPack.getMapTypes()){
                    writer.value(type);
                }
                writer.endArray();
                writer.endObject();
            }
            writer.endArray();
            // Closing flushes the buffered JSON into stream. On an IOException the trace is
            // printed and whatever bytes reached stream are returned, which may be incomplete or
            // empty.
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Logs the full JSON body.
        Debug.debugWrite(stream.toString());

        return stream.toByteArray();
    }

    protected void processData(InputStream dataStream) throws Exception {
    }

    @Override
    protected void processData(byte[] data) throws Exception {
    }
    
    @Override
    protected int getAcceptFormat() {
        return FORMAT_JSON;
    }

    @Override
    protected int getPostFormat() {
        return FORMAT_JSON;
    }

    /**
     * The reply is requested as a stream, but neither processData overload reads it.
     */
    @Override
    protected boolean acceptsInputStream() {
        return true;
    }

    @Override
    protected boolean isAuthTokenRequired() {
        return true;
    }

    @Override
    protected boolean isEncryptionRequired() {
        return false;
    }

    @Override
    protected String getMethodRelativePath() {
        return "MapPack";
    }
}
