/*
 * Models one product license and builds it from a server JSON object. parseJson walks the object
 * key by key with Android's JsonReader, sending each known key to a setter and skipping null
 * values and unknown keys. The two date keys pass through parseDateFromServer, which turns a
 * yyyy-MM-dd string into epoch milliseconds, or into 0 when it cannot be parsed. Parsing never
 * touches the local id, so a parsed License carries only the server's id, held in serverId.
 */
package com.welvavex.outdoors.gpsapp.dao;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License {

    /**
     * Local id, kept apart from serverId; parseJson leaves it at 0, so only setId sets it.
     */
    private int id;
    private int serverId;
    private int parentId;
    private String productKey;
    private String sku;
    private String name;
    private String type;
    private int limit;
    /**
     * Epoch milliseconds parsed from the server's startDate key; expiry comes from the expiry key
     * the same way, and both stay 0 when the key is absent, null or unparsable.
     */
    private long timestamp;
    private long expiry;
    /**
     * Filled from the server's hiddenDesc key, whereas the server's description key goes into
     * name.
     */
    private String description;
    private double priceRenewal;
    private String expiresMessage;
    private String expiredMessage;

    public License() {
    }

    /**
     * Shows only the identifying and date fields; limit, renewal price, messages and ids are left
     * out.
     */
    public String toString() {
        return "License:SKU:" + this.getSku()
                + ", Name: " + this.getName()
                + ", Type: " + this.getType()
                + ", ProductKey:" + this.getProductKey()
                + ", Timestamp:" + this.getTimestamp()
                + ", Expiry:" + this.getExpiry();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPriceRenewal() {
        return priceRenewal;
    }

    public void setPriceRenewal(double priceRenewal) {
        this.priceRenewal = priceRenewal;
    }

    public String getExpiresMessage() {
        return expiresMessage;
    }

    public void setExpiresMessage(String expiresMessage) {
        this.expiresMessage = expiresMessage;
    }

    public String getExpiredMessage() {
        return expiredMessage;
    }

    public void setExpiredMessage(String expiredMessage) {
        this.expiredMessage = expiredMessage;
    }

    /**
     * Expects the reader to sit at the start of an object and consumes it through its closing
     * brace, so a caller looping over a JSON array can call this once per element. Fields whose
     * key is missing or null keep Java defaults: null strings and zero numbers.
     */
    public static License parseJson(JsonReader reader) throws IOException {
        License license = new License();
        reader.beginObject();
        while (reader.hasNext()) {
            String id = reader.nextName();
            // A null still has to be consumed with skipValue; otherwise the next nextName call
            // would meet a value where a name is expected.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else {
                if (id.equals("id")) {
                    license.setServerId((int) reader.nextLong());
                } else if (id.equals("productKey")) {
                    license.setProductKey(reader.nextString());
                } else if (id.equals("sku")) {
                    license.setSku(reader.nextString());
                } else if (id.equals("description")) {
                    // The server's description text becomes the name that toString shows.
                    license.setName(reader.nextString());
                } else if (id.equals("limit")) {
                    license.setLimit(reader.nextInt());
                } else if (id.equals("startDate")) {
                    license.setTimestamp(parseDateFromServer(reader.nextString()));
                } else if (id.equals("expiry")) {
                    license.setExpiry(parseDateFromServer(reader.nextString()));
                } else if (id.equals("expiresDisplay")) {
                    license.setExpiresMessage(reader.nextString());
                } else if (id.equals("expiredDisplay")) {
                    license.setExpiredMessage(reader.nextString());
                } else if (id.equals("type")) {
                    license.setType(reader.nextString());
                } else if (id.equals("parentId")) {
                    // parentId arrives as a string; a non-numeric value throws
                    // NumberFormatException, which is not caught here and ends the whole parse.
                    license.setParentId(Integer.parseInt(reader.nextString()));
                } else if (id.equals("hiddenDesc")) {
                    license.setDescription(reader.nextString());
                } else if (id.equals("renewalPriceNew")) {
                    // renewalPriceNew is also sent as a string and parsed with Double.parseDouble,
                    // so a bad value throws the same way.
                    license.setPriceRenewal(Double.parseDouble(reader.nextString()));
                } else {
                    // An unrecognised key has its whole value skipped, nested objects or arrays
                    // included, so extra server fields do not break parsing.
                    reader.skipValue();
                }
            }
        }
        reader.endObject();
        return license;
    }

    /**
     * Uses the device's default time zone, so a yyyy-MM-dd value maps to midnight of that day
     * there. A new formatter is made on each call, so no formatter state is shared between calls.
     * A ParseException is printed and yields 0, which looks the same as a missing date.
     */
    private static long parseDateFromServer(String dateFromServer) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long time = 0;
        try {
            Date date = sdf.parse(dateFromServer);
            time = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }
}
