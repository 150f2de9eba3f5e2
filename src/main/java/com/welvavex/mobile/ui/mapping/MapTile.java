package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.PlatformProvider;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serializable;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.security.MD5;
import com.welvavex.mobile.ui.ImageWrapper;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

public class MapTile implements Serializable {
    
    
    public String url;
    public char mapType;
    public String quadKey;
    public int tileX;
    public int tileY;
    
    public ImageWrapper img = null;
    
    /**
     * This is the byte data of the image
     */
    public byte[] imgData;

    /**
     * Base64 form of the key bytes read during deserialization
     */
    public String keyData;
    
    /**
     * Constructor for serialization
     */
    public MapTile() {
    }

    public MapTile(char mapType, String quadKey) {
        this.mapType = mapType;
        this.quadKey = quadKey;
        // tileX and tileY are derived from quadKey here. The no-argument constructor used by
        // deserialize leaves them and url unset.
        int[] tileXY = TileSystem.QuadKeyToTileXY(quadKey);
        this.tileX = tileXY[0];
        this.tileY = tileXY[1];
        this.url = TileSystem.getTileUrl(quadKey, mapType);
    }

    public static String getKey(char mapType, String quadKey) {
        // Cache key such as 'r' with "0231" giving "r:0231". Two tiles with equal type and quad
        // key share one key.
        return mapType+":"+quadKey;
    }
    
    public String getFilename() {
        return TileSystem.GetTileName(quadKey, mapType);
    }
    
    /**
     * Writes the map type, quad key and image data (if any) to the stream,
     * then closes the stream.
     */
    public void serialize(ObjectOutputStream oos) throws IOException {
        // stream writes straight into oos. Fields are written in the order map type, quad key,
        // image, and deserialize reads them in that order. Each addField must come before the data
        // it counts.
        DataOutputStream stream = new DataOutputStream(oos);
        try {
            // Identify the beginning of the MapTile object.
            oos.startObject(Serialization.TYPE_MAP_TILE);

            // The url is not serialized.

            // Add a new field, writing mapType as a UTF string and
            // incrementing the stream's field counter
            oos.addField();
            stream.writeUTF(TileSystem.getMapTypeString(mapType));
            oos.addField();
            stream.writeUTF(quadKey);
            // Without image bytes the field is left out entirely, so the reader finds only two
            // fields and leaves img null. The size comes first so the reader knows how many bytes
            // follow.
            if (imgData != null) {
            	int size = imgData.length;
            	oos.addField();
            	stream.writeInt(size);
            	stream.write(imgData);
            }

            // Now set the end of the MapTile object
            oos.endObject();
        } finally {
            // Close the resources
            try {
                // Closes the caller's stream as well, so nothing further can be written to oos
                // after this returns. serialize(boolean) reads the bytes from oos after this
                // close.
                stream.close();
                oos.close();
            } catch(IOException ioe) {
                Debug.debugWrite("MT::S Error closing output stream: " + ioe);
            }
        }
    }
    
    /**
     * Serialize a MapTile object to an array of bytes
     * 
     * @return byte[] containing the serialized MapTile object
     */
    @Override
    public byte[] serialize(boolean persist) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream();
        serialize(oos);
        return oos.toByteArray();
    }
    
    /**
     * Create a MapTile object from an array of bytes
     * 
     * @param record array of bytes containing MapTile information
     * @return MapTile object de-serialized from passed in data
     */
    public static MapTile deserialize(byte[] record) throws IOException {
        PositionalInputStream pis = new PositionalInputStream(record);
        ObjectInputStream ois = new ObjectInputStream(pis);
        try {
            // Expects the same type byte, 10, that serialize passes to startObject.
            Serialization.verifyType(ois, Serialization.TYPE_MAP_TILE);
            return deserialize(ois);
        } finally {
            // Close the resources
            try {
                ois.close();
                pis.close();
            } catch(IOException ioe) {
                Debug.debugWrite("T::DS Error closing input stream: " + ioe);
            }
        }
    }
    
    /**
     * Create a MapTile object from an ObjectInputStream
     * 
     * @param ois ObjectInputStream positioned at the start of a MapTile object
     * @return MapTile object de-serialized from passed in data stream
     */
    public static MapTile deserialize(ObjectInputStream ois) throws IOException {
        MapTile mt = new MapTile();
        ois.startReadingObject();
        if (ois.nextFieldPresent()) {
            mt.mapType = TileSystem.getMapTypeChar(ois.readUTF());
        }
        if (ois.nextFieldPresent()) {
            mt.quadKey = ois.readUTF();
            int[] tileXY = TileSystem.QuadKeyToTileXY(mt.quadKey);
            mt.tileX = tileXY[0];
            mt.tileY = tileXY[1];
            mt.url = TileSystem.getTileUrl(mt.quadKey, mt.mapType);
        }
        if (ois.nextFieldPresent()) {
        	int size  = ois.readInt();
        	mt.imgData = readBytes(ois, size);
        	PlatformProvider platformProvider = Application.getPlatformProvider();
        	// Every deserialized tile with image bytes decodes its image here, right away.
        	mt.img =  platformProvider.createImage(mt.imgData, 0, mt.imgData.length);
        }
        
        // serialize never writes this fourth field. It is read only when a record carries it, and
        // is kept as Base64.
        if (ois.nextFieldPresent()) {
            int size  = ois.readInt();
            byte[] data = readBytes(ois, size);
            mt.keyData = MD5.toBase64(data);
        }
        
        ois.doneReadingObject();
        return mt;
    }
    
    /**
     * Reads a field of the given length, growing the buffer only as the
     * bytes actually arrive from the stream.
     */
    private static byte[] readBytes(ObjectInputStream ois, int size) throws IOException {
        // A negative size would make the loop below skip all reading. Such a size is rejected here
        // instead.
        if (size < 0) {
            throw new IOException("Invalid field size: " + size);
        }
        // The buffer is capped at 8192 bytes, so a large declared size allocates nothing up front.
        // For a size of 20000 the reads go into 8192-byte chunks until fewer than 8192 bytes
        // remain; the last chunk is then sized to what remains, so no read runs past the field.
        byte[] buffer = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = size;
        while (remaining > 0) {
            byte[] chunk = remaining < buffer.length ? new byte[remaining] : buffer;
            int count = ois.read(chunk);
            // A truncated record fails here instead of looping forever.
            if (count <= 0) {
                throw new EOFException("Unexpected end of field data");
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }
    
    /**
     * Return the MapTile in a string format.
     * 
     * @return String containing the MapTile's data.
     */
    @Override
    public String toString() {
        // Prints every byte of imgData, which makes the string long for a full tile.
        return "MapTile [url=" + url + ", mapType=" + mapType
                + ", quadKey=" + quadKey + ", tileX=" + tileX
                + ", tileY=" + tileY + ", img="
                + img + ", imgData=" + Arrays.toString(imgData)
                + ", keyData (base64)=" + keyData + "]";
    }
    
}
