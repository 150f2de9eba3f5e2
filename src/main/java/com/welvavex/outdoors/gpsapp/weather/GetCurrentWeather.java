/*
 * Asks the server for the current weather at one latitude and longitude and turns the binary reply
 * into a CurrentWeather. The constructor hands the listener to RestAPIMethod and keeps the
 * coordinates, which getParameters sends as the only request values. The other overrides give
 * RestAPIMethod the method name, a binary reply format, no POST body, a required auth token and no
 * encryption. processData reads the reply bytes, and getCurrentWeather returns the parsed object,
 * or null if no non-null reply has been read.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Returns the current weather for the specified coordinate.
 * 
 * 
 */
public class GetCurrentWeather extends RestAPIMethod
{
    /**
     * The longitude of the request
     */
    double longitude;

    /**
     * The latitude of the request
     */
    double latitude;

    /**
     * The response from the server.
     */
    private CurrentWeather currentWeather;

    /**
     * Constructs a GetCurrentWeather rest API method.
     * 
     * @param listener
     *            The object that will be notified if the call succeeded or
     *            failed
     * @param latitude
     *            The latitude of the desired location
     * @param longitude
     *            The longitude of the desired location
     */
    public GetCurrentWeather(RestAPISuccessFailureListener listener, double latitude, double longitude)
    {
        super(listener);
        // The coordinates are stored and sent only later, when getParameters builds the request.
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @{inheritDoc
     */
    protected String getMethodName()
    {
        return "Weather.GetCurrentByLatLon";
    }

    /**
     * @{inheritDoc
     */
    protected Hashtable getParameters()
    {
        Hashtable parameters = new Hashtable();
        // Double.toString gives plain decimal text, so a latitude of 45.5 goes out as "45.5".
        parameters.put("latitude", Double.toString(latitude));
        parameters.put("longitude", Double.toString(longitude));
        return parameters;
    }

    /**
     * @{inheritDoc
     */
    protected int getAcceptFormat()
    {
        // Binary must be asked for because processData reads the body with ObjectInputStream and
        // not as text.
        return FORMAT_BINARY;
    }

    /**
     * @{inheritDoc
     */
    protected void processData(byte[] data) throws Exception
    {
        // With null data nothing is parsed, so currentWeather keeps whatever value it held before.
        if (data != null)
        {
            PositionalInputStream pos = null;
            ObjectInputStream in = null;

            try
            {
                pos = new PositionalInputStream(data);
                in = new ObjectInputStream(pos);
                // The type check runs before the object is built, so the current-weather fields
                // are read only after the stream has been checked for that type.
                Serialization.verifyType(in, Serialization.TYPE_CURRENT_WEATHER);
                currentWeather = new CurrentWeather();
                currentWeather.deserialize(in);
            }
            catch (IOException ex)
            {
                // The error is logged and thrown again, so the failure still reaches the code that
                // called processData.
                Debug.debugWrite("GM:: IO exception deserializing private message: " + ex);
                throw ex;
            }
            finally
            {
                // Each stream is closed in its own try, so an error closing one does not stop the
                // other from closing or hide the exception already being thrown.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
                if (pos != null)
                {
                    try
                    {
                        pos.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
    }

    public CurrentWeather getCurrentWeather()
    {
        return currentWeather;
    }

    /**
     * @{inheritDoc
     */
    protected byte[] getPostData()
    {
        // A null body means the request carries only the query parameters.
        return null;
    }

    /**
     * @{inheritDoc
     */
    protected boolean isAuthTokenRequired()
    {
        return true;
    }

    /**
     * @{inheritDoc
     */
    protected boolean isEncryptionRequired()
    {
        return false;
    }
}
