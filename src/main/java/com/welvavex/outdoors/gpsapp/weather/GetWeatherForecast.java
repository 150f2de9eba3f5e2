package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Returns a set of forecast data for a specified coordinate.
 * 
 * 
 */
public class GetWeatherForecast extends RestAPIMethod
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
    private Vector<WeatherForecast> forecast;

    /**
     * Constructs a GetWeatherForecast rest API method.
     * 
     * @param listener
     *            The object that will be notified if the call succeeded or
     *            failed
     * @param latitude
     *            The latitude of the desired location
     * @param longitude
     *            The longitude of the desired location
     */
    public GetWeatherForecast(RestAPISuccessFailureListener listener, double latitude, double longitude)
    {
        // The coordinates are only stored here. They are sent as strings by getParameters.
        super(listener);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * @{inheritDoc
     */
    protected String getMethodName()
    {
        return "Weather.GetForecastByLatLon";
    }

    /**
     * @{inheritDoc
     */
    protected Hashtable<String, String> getParameters()
    {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        // The coordinates use the same Double.toString form as the current weather request, so
        // 0.0001 becomes "1.0E-4".
        parameters.put("latitude", Double.toString(latitude));
        parameters.put("longitude", Double.toString(longitude));
        return parameters;
    }

    /**
     * @{inheritDoc
     */
    protected int getAcceptFormat()
    {
        return FORMAT_BINARY;
    }

    /**
     * @{inheritDoc
     */
    protected void processData(byte[] data) throws Exception
    {
        // Each call replaces the previous result. Parse errors are logged inside
        // deserializeWeatherForecast, not thrown, so this can store a partial or empty list. Null
        // data stores null.
        forecast = WeatherForecast.deserializeWeatherForecast(data);
    }

    /**
     * Returns null before processData runs, or when the response data was null.
     */
    public Vector<WeatherForecast> getWeatherForecast()
    {
        return forecast;
    }

    /**
     * @{inheritDoc
     */
    protected byte[] getPostData()
    {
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
