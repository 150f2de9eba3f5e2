package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

/**
 * This class provides current weather and forecast data.
 * 
 * 
 */
public class WeatherManager
{
    /**
     * Notifies the weatherListener that the call succeeded, with no result.
     * 
     * @param weatherListerner
     *            The listener who is interested in receiving the results.
     */
    public void getCurrentWeatherFromServer(RestAPISuccessFailureListener weatherListerner)
    {
        // Success is reported at once with a null result, so the listener must accept null. A null
        // listener throws NullPointerException.
        weatherListerner.onRestAPIMethodCallSuccess(null);
    }

    /**
     * Notifies the forecastListener that the call succeeded, with no result.
     * 
     * @param forecastListerner
     *            The listener who is interested in receiving the results.
     */
    public void getForecastFromServer(RestAPISuccessFailureListener forecastListerner)
    {
        forecastListerner.onRestAPIMethodCallSuccess(null);
    }

    /**
     * The coordinates are ignored. The result has every availability flag false and every value at
     * its default.
     */
    public CurrentWeather getCurrentWeatherConditions(double latitude, double longitude)
    {
        return new CurrentWeather();
    }

    /**
     * Returns five references to the same sample forecast.
     */
    public WeatherForecast[] getForecastByLatLon(double latitude, double longitude)
    {
        // All five slots hold the same object, so changing one entry changes all of them. Sunrise
        // and sunset are both the current time in whole seconds: 5999 ms gives 5.
        WeatherForecast[] telme = new WeatherForecast[5];
        WeatherForecast test = new WeatherForecast();
        test.setLow(20.6);
        test.setHigh(41.1);
        test.setConditionID(16);
        test.setDayOfWeekID(1);
        test.setSunrise((int) (System.currentTimeMillis()/1000));        
        test.setSunset((int) (System.currentTimeMillis()/1000));        
        test.setMoonPhaseID(2);
        telme[0] = test;
        telme[1] = test;
        telme[2] = test;
        telme[3] = test;
        telme[4] = test;
        return telme;
    }
}
