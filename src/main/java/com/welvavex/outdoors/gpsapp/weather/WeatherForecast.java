/*
 * Holds one day's forecast and decodes it from the binary stream format the weather service uses.
 * deserialize reads the seven values in a fixed order, and each one is guarded by a presence
 * check, so fields that are not sent keep their earlier value. deserializeWeatherForecast walks a
 * whole reply buffer, turns each forecast-tagged object into a WeatherForecast, skips other
 * objects and stops at the -1 tag. It returns the collected days in stream order.
 */
package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * This class contains members which represents the weather forecast.
 * 
 */

public class WeatherForecast
{
    /**
     * The low temperature for the given day.
     */
    double low;

    /**
     * The high temperature for the given day.
     */
    double high;

    /**
     * The condition ID of the weather.
     */
    int conditionID;

    /**
     * The id of the day of the week of the forecast
     */
    int dayOfWeekID;

    /**
     * The number of seconds past Unix epoch (1970) for the sunrise
     */
    int sunrise;

    /**
     * The number of seconds past Unix epoch (1970) for the sunset
     */
    int sunset;

    /**
     * The moon phase ID
     */
    int moonPhaseID;

    public int getConditionID()
    {
        return conditionID;
    }

    public void setConditionID(int conditionID)
    {
        this.conditionID = conditionID;
    }

    public int getDayOfWeekID()
    {
        return dayOfWeekID;
    }

    public void setDayOfWeekID(int dayOfWeekID)
    {
        this.dayOfWeekID = dayOfWeekID;
    }

    public double getHigh()
    {
        return high;
    }

    public void setHigh(double high)
    {
        this.high = high;
    }

    public double getLow()
    {
        return low;
    }

    public void setLow(double low)
    {
        this.low = low;
    }

    public int getMoonPhaseID()
    {
        return moonPhaseID;
    }

    public void setMoonPhaseID(int moonPhaseID)
    {
        this.moonPhaseID = moonPhaseID;
    }

    public int getSunrise()
    {
        return sunrise;
    }

    public void setSunrise(int sunrise)
    {
        this.sunrise = sunrise;
    }

    public int getSunset()
    {
        return sunset;
    }

    public void setSunset(int sunset)
    {
        this.sunset = sunset;
    }

    /**
     * The read order is low, high, condition, day of week, sunrise, sunset and moon phase. It must
     * match the order of the fields in the stream. No availability flags are kept, so a field that
     * was not sent reads as 0 on a new instance, just like a real value of 0.
     */
    public void deserialize(ObjectInputStream in) throws IOException
    {
        in.startReadingObject();
        if (in.nextFieldPresent())
        {
            setLow(in.readDouble());
        }
        if (in.nextFieldPresent())
        {
            setHigh(in.readDouble());
        }
        if (in.nextFieldPresent())
        {
            setConditionID(in.readInt());
        }
        if (in.nextFieldPresent())
        {
            setDayOfWeekID(in.readInt());
        }
        if (in.nextFieldPresent())
        {
            setSunrise(in.readInt());
        }
        if (in.nextFieldPresent())
        {
            setSunset(in.readInt());
        }
        if (in.nextFieldPresent())
        {
            setMoonPhaseID(in.readInt());
        }
        in.doneReadingObject();
    }

    /**
     * Returns null only for null data. Otherwise it returns a Vector, which may be empty or may
     * hold only the records read before an IO error stopped the scan.
     */
    public static Vector<WeatherForecast> deserializeWeatherForecast(byte[] data)
    {
        Vector<WeatherForecast> forecast = null;
        if (data != null)
        {
            PositionalInputStream pos = null;
            ObjectInputStream in = null;

            try
            {
                pos = new PositionalInputStream(data);
                in = new ObjectInputStream(pos);
                boolean done = false;
                forecast = new Vector<WeatherForecast>();
                while (!done)
                {
                    // peek looks at the next tag; only the forecast case then consumes it with
                    // read. A tag of -1 ends the loop, and any other tag is passed to skipObject.
                    switch (in.peek())
                    {
                    case Serialization.TYPE_WEATHER_FORECAST:
                    {
                        try
                        {
                            // The tag is consumed first so that deserialize starts at the object's
                            // own fields.
                            in.read();
                            WeatherForecast instance = new WeatherForecast();
                            instance.deserialize(in);
                            forecast.addElement(instance);
                        }
                        catch (IOException ex)
                        {
                            // A bad record is logged and left out, and the loop peeks again from
                            // where the stream stopped. For example, if the second of three
                            // records fails there, the result can hold two entries.
                            Debug.debugWrite("PM:: IO exception deserializing forecast: " + ex);
                        }
                        break;
                    }
                    case -1:
                    {
                        done = true;
                        break;
                    }
                    default:
                    {
                        // default is the last case, so its missing break lets nothing fall
                        // through.
                        in.skipObject();
                    }
                    }
                }
            }
            catch (IOException ex)
            {
                // An error outside a single record ends the whole scan, but the forecasts already
                // added stay in the returned Vector.
                Debug.debugWrite("PM:: IO exception deserializing forecast list: " + ex);
            }
            finally
            {
                // Both streams are closed even after an error, and close errors are ignored so
                // that the partial result is still returned.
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
        return forecast;
    }
}
