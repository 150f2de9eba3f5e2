package com.welvavex.outdoors.gpsapp.weather;

import com.welvavex.mobile.util.ObjectInputStream;

import java.io.IOException;

/**
 * This class contains members which represents the current weather condition.
 * 
 * 
 */

public class CurrentWeather
{
    /**
     * The outside barometric pressure
     */
    private double barometricPressure;

    /**
     * Each availability flag stays false until deserialize reads the matching field. The setters
     * never change a flag, so a value given through a setter still reports as unavailable. No flag
     * is ever reset, so a second deserialize keeps flags set by the first.
     */
    private boolean barometricPressureAvailable = false;

    /**
     * The temperature
     */
    private double temperature;

    private boolean temperatureAvailable = false;

    /**
     * The condition ID of the weather
     */
    private int conditionId;

    private boolean condIdAvailable = false;

    /**
     * The dew point
     */
    private double dewPoint;

    private boolean dewPointAvailable = false;

    /**
     * The heat index
     */
    private double heatIndex;

    private boolean heatIdxAvailable = false;

    /**
     * The current relative humidity
     */
    private double humidity;

    private boolean humidityAvailable = false;

    /**
     * The wind chill temperature
     */
    private double windChill;

    private boolean windChillAvailable = false;

    /**
     * The wind direction
     */
    private String windDirection;

    /**
     * The wind speed
     */
    private double windSpeed;

    private boolean windSpeedAvailable = false;

    /**
     * Set the outside barometric pressure
     * 
     * @param barometricPressure
     *            The outside barometric pressure to set to
     */
    public void setBarometricPressure(double barometricPressure)
    {
        this.barometricPressure = barometricPressure;
    }

    /**
     * Get the outside barometric pressure
     * 
     * @return The outside barometric pressure
     */
    public double getBarometricPressure()
    {
        return barometricPressure;
    }

    /**
     * True only after deserialize has read a barometric pressure. Check this before trusting
     * getBarometricPressure, which is 0.0 when the field was never read.
     */
    public boolean isBarometricPressureAvailable()
    {
        return barometricPressureAvailable;
    }

    /**
     * Set the condition ID of the weather
     * 
     * @param conditionId
     *            The condition ID of the weather to set to
     */
    public void setConditionID(int conditionId)
    {
        this.conditionId = conditionId;
    }

    /**
     * Get the condition ID of the weather
     * 
     * @return The condition ID of the weather
     */
    public int getConditionID()
    {
        return conditionId;
    }

    public boolean isConditionIdAvailable()
    {
        return condIdAvailable;
    }

    /**
     * Set the dew point
     * 
     * @param dewPoint
     *            The dew point to set to
     */
    public void setDewPoint(double dewPoint)
    {
        this.dewPoint = dewPoint;
    }

    /**
     * Get the dew point
     * 
     * @return The dew point
     */
    public double getDewPoint()
    {
        return dewPoint;
    }

    public boolean isDewPointAvailable()
    {
        return dewPointAvailable;
    }

    /**
     * Set the heat index
     * 
     * @param heatIndex
     *            The heat index to set to
     */
    public void setHeatIndex(double heatIndex)
    {
        this.heatIndex = heatIndex;
    }

    /**
     * Get the heat index
     * 
     * @return The heat index
     */
    public double getHeatIndex()
    {
        return heatIndex;
    }

    public boolean isHeatIndexAvailable()
    {
        return heatIdxAvailable;
    }

    /**
     * Set the current relative humidity
     * 
     * @param humidity
     *            The current relative humidity to set to
     */
    public void setHumidity(double humidity)
    {
        this.humidity = humidity;
    }

    /**
     * Get the current relative humidity
     * 
     * @return The current relative humidity
     */
    public double getHumidity()
    {
        return humidity;
    }

    public boolean isHumidityAvailable()
    {
        return humidityAvailable;
    }

    /**
     * Set the temperature
     * 
     * @param temperature
     *            The temperature to set to
     */
    public void setTemperature(double temperature)
    {
        this.temperature = temperature;
    }

    /**
     * get the temperature
     * 
     * @return The temperature
     */
    public double getTemperature()
    {
        return temperature;
    }

    public boolean isTemperatureAvailable()
    {
        return temperatureAvailable;
    }

    /**
     * Set the wind chill temperature
     * 
     * @param windChill
     *            The wind chill temperature to set to
     */
    public void setWindChill(double windChill)
    {
        this.windChill = windChill;
    }

    /**
     * Get the wind chill temperature
     * 
     * @return The wind chill temperature
     */
    public double getWindChill()
    {
        return windChill;
    }

    public boolean isWindChillAvailable()
    {
        return windChillAvailable;
    }

    /**
     * set the wind direction
     * 
     * @param windDirection
     *            The wind direction to set to
     */
    public void setWindDirection(String windDirection)
    {
        this.windDirection = windDirection;
    }

    /**
     * get the wind direction
     * 
     * @return The wind direction
     */
    public String getWindDirection()
    {
        return windDirection;
    }

    /**
     * set the wind speed
     * 
     * @param windSpeed
     *            The wind speed to set to
     */
    public void setWindSpeed(double windSpeed)
    {
        this.windSpeed = windSpeed;
    }

    /**
     * get the wind speed
     * 
     * @return The wind speed
     */
    public double getWindSpeed()
    {
        return windSpeed;
    }

    /**
     * True only after deserialize has read a wind speed.
     */
    public boolean isWindSpeedAvaible()
    {
        return windSpeedAvailable;
    }

    /**
     * Fields are read in a fixed order: temperature, wind direction, wind speed, humidity,
     * condition ID, wind chill, dew point, heat index, barometric pressure. Reordering these
     * blocks would put values into the wrong fields. An absent field keeps its previous value and
     * flag.
     */
    public void deserialize(ObjectInputStream in) throws IOException
    {
        in.startReadingObject();
        if (in.nextFieldPresent())
        {
            setTemperature(in.readDouble());
            // The flag is set after the read, so if readDouble throws, the flag stays false.
            temperatureAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            // Wind direction has no availability flag. When the field is absent it stays null,
            // unless it was set before.
            setWindDirection(in.readUTF());
        }
        if (in.nextFieldPresent())
        {
            setWindSpeed(in.readDouble());
            windSpeedAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setHumidity(in.readDouble());
            humidityAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setConditionID(in.readInt());
            condIdAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setWindChill(in.readDouble());
            windChillAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setDewPoint(in.readDouble());
            dewPointAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setHeatIndex(in.readDouble());
            heatIdxAvailable = true;
        }
        if (in.nextFieldPresent())
        {
            setBarometricPressure(in.readDouble());
            barometricPressureAvailable = true;
        }
        // This pairs with startReadingObject at the start of the method. An IOException thrown by
        // any read skips this call.
        in.doneReadingObject();
    }
}
