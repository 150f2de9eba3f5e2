/*
 * Fetches the latest live-tracking reports for either a team or a set of user IDs and copies each
 * report onto the matching team member. The constructor chosen decides the mode. getParameters
 * sends teamId when a team is set, otherwise an angle-bracketed user ID list. The reply is read as
 * a streamed JSON array in processData(InputStream), one object per user. Reports are applied only
 * in team mode, because a User is looked up only among the team's members. hasNewMembers records
 * whether the reply named a user the team does not hold.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import android.util.JsonReader;
import android.util.JsonToken;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.dao.Team;
import com.welvavex.outdoors.gpsapp.dao.User;

import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Iterator;

public class GetLiveTrackingInfo extends RestAPIMethod {

    /**
     * Set by only one of the constructors; when both team and userIds are unset, no parameters are
     * sent.
     */
    private Team team;
    private int[] userIds;
    /**
     * Turns true once any report names a user ID missing from the team, and is never set back to
     * false.
     */
    private boolean hasNewMembers = false;

    public GetLiveTrackingInfo(RestAPISuccessFailureListener lis, Team team) {
        super(lis);
        this.team = team;
    }

    public GetLiveTrackingInfo(RestAPISuccessFailureListener lis, int[] userIds) {
        super(lis);
        this.userIds = userIds;
    }

    public boolean hasNewMembers() {
        return hasNewMembers;
    }

    @Override
    protected String getMethodName() {
        return "LiveTracking.Get";
    }


    @Override
    protected int getAcceptFormat() {
        return FORMAT_JSON;
    }


    @Override
    protected byte[] getPostData() {
        return null;
    }

    @Override
    protected Hashtable<String, String> getParameters() {
        Hashtable<String, String> params = new Hashtable<String, String>();

        // The team takes precedence, and an empty ID array sends no user parameter. IDs {3, 7}
        // become "<3,7>".
        if (team != null) {
            params.put("teamId", Integer.toString(team.getServerId()));
        } else if (userIds != null && userIds.length > 0) {
            boolean notFirst = false;
            StringBuilder builder = new StringBuilder("<");
            for (int i : userIds) {
                if(notFirst) {
                    builder.append(",");
                } else {
                    notFirst = true;
                }
                builder.append(""+i);
            }
            builder.append(">");
            params.put("userId", builder.toString());
        }
        
        return params;
    }

    @Override
    protected void processData(InputStream stream) throws Exception {
        
        // The reply bytes are decoded as UTF-8 JSON; a top-level array of objects is expected.
        JsonReader jr = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        
        try {
            
            jr.beginArray();
            
            while(jr.hasNext()) {
                
                // These defaults are reset for every object, so a field missing from a report
                // overwrites the user's earlier value with the default, such as an empty message
                // or no SOS.
                GeodeticCoordinate coord = new GeodeticCoordinate();
                String deviceTimeUTC = "";
                String message = "";
                User user = null;
                boolean sos = false;
                boolean lowBattery = false;
                float accuracy = 0;
                String gpsFixType = null;
                int sendIntervalSeconds = 0;
                
                jr.beginObject();
                
                while(jr.hasNext()) {
                    String name = jr.nextName();
                    
                    if (name.equals("userId")) {
                        int userId = jr.nextInt();
                        
                        if (team != null) {
                            Iterator<User> members = team.getMembers().iterator();
                            boolean memberExists = false;
                            
                            // Scans every member, so if two members share a server ID, the last
                            // one wins.
                            while (members.hasNext()) {
                                User member = members.next();
                                if (member.getServerId() ==  userId) {
                                    user = member;
                                    memberExists = true;
                                }
                            }
                            
                            if (!memberExists ) {
                                hasNewMembers = true;
                            }
                        }
                    } else if (name.equals("lat")) {
                        coord.setLatitude(jr.nextDouble());
                    } else if (name.equals("lon")) {
                        coord.setLongitude(jr.nextDouble());
                    } else if (name.equals("ele")) {
                        coord.setAltitude((float) jr.nextDouble());
                    } else if (name.equals("deviceTimeUtc")) {
                        deviceTimeUTC = jr.nextString();
                    } else if (name.equals("message")) {
                        // A JSON null message must be skipped explicitly, because nextString would
                        // fail on it; the message then stays "".
                        if ( jr.peek().equals(JsonToken.NULL))  {
                            jr.skipValue();
                        } else {
                            message = jr.nextString();
                        }
                    } else if (name.equals("messageType")) {
                        // Any messageType other than "sos", in any letter case, leaves the SOS
                        // flag false.
                        if ((jr.nextString()).equalsIgnoreCase("sos")){
                            sos = true;
                        }
                    } else if(name.equals("properties")){
                        // Parses "key=value" pairs separated by semicolons. For
                        // "battery=15;accuracy=4.5;updateIntervalSeconds=60" this sets low battery
                        // (15 is below 20), accuracy 4.5 and a 60-second interval.
                        String props = jr.nextString();
                        if (props != null && props.length() > 0){
                            String[] pStr = props.split(";");
                            for (int i=0; i < pStr.length; i++){
                                // An entry without "=" makes val[1] throw, and a bad number throws
                                // while parsing; each entry is caught on its own, so the other
                                // entries still apply.
                                try {
                                    String[] val = pStr[i].split("=");
                                    
                                    if(val[0].equals("battery")){
                                        double batteryLevel = Double.parseDouble(val[1]);
                                        // The threshold is strict: a level of exactly 20 does not
                                        // count as low.
                                        if(batteryLevel < 20.0){
                                            lowBattery = true;
                                        }
                                    } else if (val[0].equals("accuracy")) {
                                        accuracy = Float.parseFloat(val[1]);
                                    } else if (val[0].equals("GpsFix")) {
                                        gpsFixType = val[1];
                                    } else if (val[0].equals("updateIntervalSeconds")) {
                                        sendIntervalSeconds = Integer.parseInt(val[1]);
                                    }
                                }catch (Exception e) {
                                    // follow silent exception pattern
                                }
                            }
                        }
                    } else {
                        // Unrecognized keys are skipped so the reader stays aligned with the next
                        // name.
                        jr.skipValue();
                    }
                }
                
                jr.endObject();
                
                // Reports for unknown IDs, or any report in user-ID mode, are parsed and then
                // dropped.
                if(user != null) {
                    user.setLastKnownLocation(coord.getLatitude(), coord.getLongitude());
                    user.setLastUpdateUTCTimestamp(deviceTimeUTC);
                    user.setLastKnownMessage(message);
                    user.setSOS(sos);
                    user.setLowBattery(lowBattery);
                    user.setLastKnownlocationAccuracy(accuracy);
                    user.setLastKnownGpsFixType(gpsFixType);
                    user.setLastKnownSendIntervalSeconds(sendIntervalSeconds);
                }
            }
            
            jr.endArray();
        } catch (EOFException eof) {
            // silently disregard eofexception
        } finally {
            // A truncated reply ends parsing quietly through the EOF catch; users updated before
            // the cut keep their new values, and the reader is closed either way.
            jr.close();
        }
    }

    /**
     * Does nothing; the JSON decoding lives in the InputStream overload above, and
     * acceptsInputStream returns true.
     */
    @Override
    protected void processData(byte[] resultData) throws Exception {

    }
    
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

}
