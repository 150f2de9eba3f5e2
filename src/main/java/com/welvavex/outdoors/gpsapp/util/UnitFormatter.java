/*
 * Converts measurements stored in metric or SI units (temperature, weight, area, distance,
 * elevation, speed, pace, pressure, precipitation, byte counts, elapsed time) into display strings
 * for the user's chosen unit system. The constructor reads the unit system from
 * ConfigurationManager and caches its unit labels in fields, which the instance formatters then
 * read. Those formatters convert through GeodeticUtil or the constants below and round with
 * MathUtil. Static helpers map "english" and "metric" to labels, returning an empty string for any
 * other system. The remaining convert methods are standalone arithmetic on the constants.
 */
package com.welvavex.outdoors.gpsapp.util;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.ui.resources.ResourceManager;
import com.welvavex.mobile.util.DateTime;
import com.welvavex.mobile.util.MathUtil;

public class UnitFormatter {
    public static final char SYMBOL_DEGREE_SIGN = 176;
    
    /**
     * Each constant is a factor for one direction of a conversion; the reverse direction divides
     * by it, as convertWeight and convertFeetToMeters do with the pound and foot factors.
     */
    private static final double CtoK_MODIFIER = 273.15;
    private static final double KMtoMI_MULTIPLIER = 0.621371192;
    private static final double KMtoM_MULTIPLIER = 1000.0;
    private static final double KPHtoMPS_MULTIPLIER = 0.2777777777777778;
    private static final double KGtoLB_MULTIPLIER = 2.20462262;
    private static final double MMtoINCH_MULTIPLIER = 0.0393700787;
    private static final double MPStoKPH_MULTIPLIER = 3.6;
    private static final double MPStoMPH_MULTIPLIER = 2.23693629;
    private static final double MILLIBARS_PER_INCHHG = 33.8638866667;
    private static final double MtoFT_MULTIPLIER = 3.2808399;
    private static final double MtoYARD_MULTIPLIER = 1.09361133;
    private static final double SPKMtoSPMI_MULTIPLIER = 1.609344;
    private static final double YARDtoM_MULTIPLIER = 0.9144;
    
    /**
     * Holds the configured system string; several methods call equals on it, so it must be set by
     * initOrUpdateToPreferedUnits before any formatting.
     */
    private String unitSystem;        
    private String distanceUnits;
    private String shortDistanceUnits;
    private String speedUnits;
    private String elevationUnits;
    private String weightUnits;        
    private String shortLengthUnits;
    private String areaUnits;
    private String areaUnitsSecondary;
    
    /**
     * Ordered from largest to smallest unit so that convertBytesToString picks the first, and
     * therefore largest, unit the size reaches.
     */
    private ByteMetric[] byteMetrics =
    {
        new ByteMetric("%.1f TB", 1024.0f * 1024.0f * 1024.0f * 1024.0f),
        new ByteMetric("%.1f GB", 1024.0f * 1024.0f * 1024.0f),
        new ByteMetric("%.1f MB", 1024.0f * 1024.0f),
        new ByteMetric("%.1f kB", 1024.0f),
        new ByteMetric("%.1f B", 1f)
    };
    
    private class ByteMetric
    {
        ByteMetric(String formatString, float size) { this.formatString = formatString; this.size = size; }
        String formatString;
        float size;
    }
        
        
    public UnitFormatter() { 
        initOrUpdateToPreferedUnits();
    }
   
    /**
     * Refreshes the cached system and every label derived from it; the fields are only read later,
     * so this must be called again after the configured unit system changes or output keeps the
     * old units.
     */
    public void initOrUpdateToPreferedUnits() {
        unitSystem = ConfigurationManager.unitSystem.get();
        distanceUnits = GeodeticUtil.getUnitsForLongDistance(unitSystem);
        shortDistanceUnits = GeodeticUtil.getUnitsForShortDistance(unitSystem);
        elevationUnits = GeodeticUtil.getUnitsForAltitude(unitSystem);
        speedUnits = GeodeticUtil.getUnitsForSpeed(unitSystem);
        weightUnits = getUnitsForWeight(unitSystem);
        shortLengthUnits = getUnitsForShortLength(unitSystem);
    }
    
    public String getUserPreferedUnitSystem() {
        return unitSystem;
    }
    
    public String getDistanceUnits() {   return distanceUnits;  }
    public String getShortDistanceUnits() { return shortDistanceUnits;  }
    public String getSpeedUnits() { return speedUnits;  }
    /**
     * Pace labels are always per long-distance unit, for example "min/" followed by whatever label
     * GeodeticUtil returned for distance.
     */
    public String getPaceUnits() { return "min/"+distanceUnits;  }
    public String getElevationUnits() { return elevationUnits;  }
    public String getWeightUnits() { return weightUnits; }
    public String getShortLengthUnits() { return shortLengthUnits; }
    /**
     * Input is Celsius; any system other than "metric" is passed to convertTemperature, which
     * throws IllegalArgumentException unless that system is "english".
     */
    public String getTempertureValue(double temp) {
        double converted = unitSystem.equals("metric") ? temp : UnitFormatter.convertTemperature("metric", unitSystem, temp);
        return converted+" "+getUnitForTemperature(unitSystem);
    }
    public static String getUnitForTemperature(String system) {
        if (system.equals("english"))
            return "\u00B0F";
        else if (system.equals("metric"))
            return "\u00B0C";
        else
            return "";
    }      
     
    /**
     * Only the english-to-metric and metric-to-english pairs pass the check; a from system other
     * than either skips the throw and returns the initial -999.99 because neither branch assigns.
     * For example, 212 F gives (212-32)*5/9 = 100 C.
     */
    public static double convertTemperature(String fromUnitSystem, String toUnitSystem, double value) throws IllegalArgumentException {
        if ((fromUnitSystem.equals("english") && !toUnitSystem.equals("metric"))  
                || (fromUnitSystem.equals("metric") && !toUnitSystem.equals("english")) )
            throw new IllegalArgumentException("UF::GWV Incorrect parameters!");
        
        double converted = -999.99;	        
        try {
            if (fromUnitSystem.equals("english") && toUnitSystem.equals("metric"))
                // Convert Fahrenheit to Celsius            
                converted = (value-32)*5/9;
            else if (fromUnitSystem.equals("metric") && toUnitSystem.equals("english"))	       
               // Convert Celsius to Fahrenheit
                converted = (value*9/5) + 32;
        } catch (Throwable t) {
        
        }
        
        return converted;
    }        
    public static String getUnitsForWeight(String system) {
        if (system.equals("english"))
            return ResourceManager.getString("lbs");
        else if (system.equals("metric"))
            return ResourceManager.getString("kg");
        else
            return "";
    }    
    public static String getUnitsForShortLength(String system) {
        if (system.equals("english"))
            return ResourceManager.getString("inches");
        else if (system.equals("metric"))
            return ResourceManager.getString("cm");
        else
            return "";	    
    }	
    /**
     * Equal systems return the input string untouched, without parsing. If parsing fails, the
     * catch leaves converted at 0, so the result is "0.0". For example, metric to english with
     * "10" gives 10 * 2.20462262 = 22.0462262.
     */
    public static String convertWeight(String fromUnitSystem, String toUnitSystem, String value) {
        if (fromUnitSystem.equals(toUnitSystem)) {
            return value;
        }
        
        double converted = 0;	        
        try {
            converted = Double.parseDouble(value);
            if (fromUnitSystem.equals("english") && toUnitSystem.equals("metric"))
                // Convert Pounds to Kilograms
                converted /= KGtoLB_MULTIPLIER;
            else if (fromUnitSystem.equals("metric") && toUnitSystem.equals("english"))	       
                // Convert Kilograms to Pounds
                converted *= KGtoLB_MULTIPLIER;        	
        } catch (Throwable t) {
        
        }
        return String.valueOf(converted);
    }        
    /**
     * The weight is taken to be kilograms and is converted only for the english system and only
     * when positive; zero and negative values pass through as they are. parseDouble here is
     * outside any try, so unparseable input throws NumberFormatException.
     */
    public String getFormattedWeightWithoutUnit(String weight) {
        double value = Double.parseDouble(weight);
        if (unitSystem.equals("english") && value > 0.0) {
            weight = convertWeight("metric","english", weight);
            value = Double.parseDouble(weight);
        }
        
        return String.valueOf(MathUtil.round(value, 2));
    }
    public String getFormattedWeight(String weight) {
        return getFormattedWeightWithoutUnit(weight)+" "+weightUnits;
    }
    
    /**
     * Area is in square metres. GeodeticUtil picks two labels for the same area; the first value
     * is rounded to two places, and the second is rounded to zero places and printed with "%.0f"
     * so it shows no decimal point.
     */
    public String[] getAreaStrings(double area) {
       String[] areas = new String[2];
       String primaryUnits = GeodeticUtil.getUnitsForArea(area, unitSystem, false);
       String secondaryUnits = GeodeticUtil.getUnitsForArea(area, unitSystem, true);

       areas[0] = Double.toString(getAreaWithoutUnits(area, primaryUnits, 2))+" "+primaryUnits;                      
       areas[1] = String.format("%.0f", getAreaWithoutUnits(area, secondaryUnits, 0))+" "+secondaryUnits;       
       
       return areas;
    }
     
    public double getAreaWithoutUnits(double area, String currentUnits, int precision) {
        double converted = GeodeticUtil.convert(area, "sq m", currentUnits);
        return MathUtil.round(converted, precision);                           
    }
    
     public String getDistanceValue(double distance) {
         return getDistanceValueWithoutUnit(distance)+" "+distanceUnits;         
     }
     
     public String getDistanceValueWithoutUnit(double distance) {
         return new Double(getDistanceInCurrentUnit(distance)).toString();
         
     }
     /**
      * Input is metres, converted to the cached long-distance unit and rounded to two places.
      */
     public double getDistanceInCurrentUnit(double distance) {
           double converted = GeodeticUtil.convert(distance, GeodeticUtil.meters, distanceUnits);
           return MathUtil.round(converted, 2);       
     }
     
     
     public String getDisplayDistanceValue(double distance) {
        String[] distAndUnit = getDisplayDistanceValueAndUnit(distance);
        return distAndUnit[0]+" "+distAndUnit[1];
     }
          
     /**
      * GeodeticUtil picks the unit from the distance itself; index 0 is read as the value and
      * index 1 as the unit by getDisplayDistanceValue.
      */
     public String[] getDisplayDistanceValueAndUnit(double distance) {
        return GeodeticUtil.getDisplayDistance(distance, unitSystem);         
    } 
    
     public String getElevationValue(double elevation) {
         return getElevationValueWithoutUnit(elevation)+" "+elevationUnits;
     }
     
     public String getElevationValueWithoutUnit(double elevation) {
         return String.valueOf(getElevationValueInCurrentUnits(elevation));
             
     }
     /**
      * Input is metres, converted to the altitude unit and rounded to one place.
      */
     public double getElevationValueInCurrentUnits(double elevation) {
         double converted = GeodeticUtil.convert(elevation, GeodeticUtil.meters, elevationUnits);
         return MathUtil.round(converted, 1);       
     }
    
     public String getSpeedValue(double speed) {
         return getSpeedValueWithoutUnit(speed)+" "+speedUnits;
     }

     /**
      * The value is already rounded to one place by getSpeedInCurrentUnit, so the second rounding
      * here has no further effect on it.
      */
     public String getSpeedValueWithoutUnit(double speed) {
         double ret = getSpeedInCurrentUnit(speed);
         ret = MathUtil.round(ret, 1);
         return Double.toString(ret);
     }
     
     /**
      * Converts from km/h to the cached speed unit through GeodeticUtil.
      */
     public double getSpeedInCurrentUnit(double speed) {
          // Speed in km/h
          double converted = GeodeticUtil.convert(speed, GeodeticUtil.kilometersPerHour, speedUnits);
     
          return MathUtil.round(converted, 1);       
     }
     
    public String getPaceValue(double pace) {
         // No space is inserted, so the time string runs directly into the "min/..." label.
         return getPaceValueWithoutUnit(pace)+getPaceUnits();
    } 
    public String getPaceValueWithoutUnit(double pace) {
         // The long cast drops the fractional seconds before DateTime formats the value.
         return DateTime.getTimeString((long)getPaceInCurrentUnit(pace));
    }    
    /**
     * Pace is seconds per kilometre; for the english system it is multiplied by kilometres per
     * mile, so 300 s/km becomes 482.8 s/mi. Any other system returns the input unchanged.
     */
    public double getPaceInCurrentUnit(double pace) {
         if (unitSystem.equals("english")) {
                  pace = pace * SPKMtoSPMI_MULTIPLIER;
         }          
         return pace;
         
    }        
    public  String getTimeValue(long time) {
          return DateTime.getTimeString(time);
    }
    /**
     * A negative difference selects "lost" or "behind" depending on isWin, and zero or positive
     * selects "won" or "ahead"; the time shown is always the absolute difference.
     */
    public String getRaceValue(int diffTime, boolean isWin) {
         String ret = (diffTime < 0) ? (isWin ? ResourceManager.getString("lost") : ResourceManager.getString("behind"))
                                       : (isWin ?  ResourceManager.getString("won") : ResourceManager.getString("ahead") ) ;
         return ret+" "+getTimeValue(Math.abs(diffTime));
    }
    
    public String getDirectionValue(int direction) {
        return GeodeticUtil.getDirectionString(direction);
    }
     
    public String getDirectionValueInRadian(int direction) {
        return String.valueOf(GeodeticUtil.getDirectionInRadian(direction));    
    }
    
    /**
     * Chains the two conversions, so both truncations apply. For example, 3 m/s gives 333 s/km,
     * then 535.9 truncates to 535 s/mi.
     */
    public int convertMetersPerSecondToSecondsPerMile(double mspsPace) {
        return convertSecondsPerKilometerToSecondsPerMile(convertMetersPerSecondToSecondsPerKilometer(mspsPace));
    }  
    
    public int convertMetersPerSecondToSecondsPerKilometer(double mpsSpeed) {
       int secondsPerKm = 0;
       if (mpsSpeed > 0) {
          // 60 divided by km/h gives minutes per km, which is turned into seconds and cut to whole
          // seconds. For example, 3 m/s is 10.8 km/h, 5.56 min is 333.3 s, and the result is 333.
          // Zero or negative speed returns 0.
          double mNewSpeed = 60D/convertMetersPerSecondToKilometersPerHour(mpsSpeed);
          secondsPerKm = (int)(mNewSpeed * 60);
       }
       
       return secondsPerKm;
    }


   /**
    * For example, 1536 bytes matches kB as 1.5 and gives "1.5 kB", while 1024 gives "1.0 kB",
    * which the ".0 " replacement turns into "1 kB". A size of zero or less matches no entry and
    * falls through to "0 B".
    */
   public String convertBytesToString(long sizeInBytes) {
      for (int i = 0; i < byteMetrics.length; i++) {
         if (sizeInBytes >= byteMetrics[i].size) {
            String sizeText = String.format(byteMetrics[i].formatString, (double) sizeInBytes / (double) byteMetrics[i].size);
            if (sizeText.contains(".0 ")) {
               sizeText = sizeText.replace(".0 ", " ");
            }
            return sizeText;
         }
      }
      return "0 B";
   }
    
     
     /**
      * Non-positive pressure returns an empty string. For example, 1013.25 mbar in the english
      * system is 1013.25 / 33.8638866667 = 29.92 inHg, formatted as "29.9in".
      */
     public String formatPressure(double millibars) {
           
           String ret = "";
           
           if (millibars > 0) {
                // Metric Value
                if (unitSystem.equals("metric")) {
                    ret = String.format("%.1fmBar", millibars );                    
                 // English Value
                } else {            
                    double inHg = convertMillibarsToInchesHg(millibars);
                    ret = String.format("%.1fin", inHg );
                }
           }
           
           return ret;
     }
     
     /**
      * Input is centimetres; non-positive values return an empty string. In the english system the
      * value goes through millimetres to inches, so 2.54 cm becomes 25.4 mm, then 1.0 in,
      * formatted as "1.0in".
      */
     public String formatPrecipitation(double centimeters) {
           
           String ret = "";
           
           if (centimeters > 0) {
                // Metric Value
                if (unitSystem.equals("metric")) {
                    ret = String.format("%.1fcm", centimeters );                    
                 // English Value
                } else {            
                    double mm = centimeters * 10D;
                    double inches = convertMillimetersToInches(mm);
                    ret = String.format("%.1fin", inches );
                }
           }
           
           return ret;
     }
     
     /**
      * Input is seconds, truncated to a whole number. The sign is removed first so that the
      * remainder steps work on a positive value, then restored as a leading "-".
      */
     public  String formatElapsedTime(double elapsedTime) {
          long elapsedTimeLong = (long)elapsedTime;
          boolean negative = elapsedTimeLong < 0;
       
          if  (negative) {
                elapsedTimeLong = -elapsedTimeLong;
          }
        
          long sec=elapsedTimeLong % 60;
          elapsedTimeLong/=60;
          long min=elapsedTimeLong % 60;
          elapsedTimeLong/=60;
          long hr=elapsedTimeLong;
       
          StringBuffer sb = new StringBuffer(32);
          
          if  (negative) {
              sb.append("-");
          }
          // Minutes always follow a shown hour, even when zero; below one hour they appear only
          // when non-zero. For example, 3725 gives "1h2m5s", 3600 gives "1h0m", 125 gives "2m5s",
          // 45 gives "45s", and 0 gives an empty string.
          boolean showMinutes = true;
          if (hr > 0)  {
              sb.append(hr).append("h");
          } else { 
              showMinutes = false;
          }  
          if (min > 0 || showMinutes) {
              sb.append(min).append("m");
          }
          if (sec > 0) {
              sb.append(sec).append("s");
          }
                    
          return sb.toString();
     
     }
     
    /**
     * Positive declination is labelled W, and zero or negative is labelled E, with the magnitude
     * shown to one place; for example, -12.34 gives "12.3°E".
     */
    public String declinationText(double declination) {
         String direction = declination > 0 ? "W" : "E";
         
         return String.format("%.1f\u00b0%s", Math.abs(declination), direction);
     }
                               
     /**
      * Converts temperature from Celsius To Fahrenheit. <br>
      * 1 Fahrenheit = (1.8 * celsius) + 32 <br>
      *
      * @param celsius temperature in celsius unit
      * @return temperature in fahrenheit unit
      */
     public double convertCelsiusToFahrenheit(double celsius) {
         double fahrenheit = (celsius*1.8) + 32;
       return fahrenheit;
     }

    /**
     * Converts temperature from Celsius To Kelvin. <br>
     * 1 Kelvin = (1 * celsius) + 273.15 <br>
     *
     * @param celsius temperature in celsius unit
     * @return temperature in kelvin unit
     */
    public double convertCelsiusToKelvin(double celsius) {
      double kelvin = CtoK_MODIFIER + celsius;
      return kelvin;
    }

    /**
     * Converts temperature from Fahrenheit To Celsius. <br>
     * 1 Celsius = (1 * (fahrenheit - 32)) / 1.8 <br>
     *
     * @param fahrenheit temperature in fahrenheit unit
     * @return temperature in celsius unit
     */
    public double convertFahrenheitToCelsius(double fahrenheit) {
    
       double celsius = (fahrenheit - 32) * (5. / 9.);
      return celsius;
    }
    
    /**
     * Converts Feet to Meter.
     * <p>1 ft = 0.3048 m
     * @param feet Height in feet unit
     * @return Height in meters unit
     */
    public double convertFeetToMeters(double feet) {
        // Dividing by the metres-to-feet factor gives about 0.3048 metres per foot.
        return feet / MtoFT_MULTIPLIER;
    }
    
    /**
     * Converts Kelvin To Celsius. <br>
     * 1 Celsius = (1 * kelvin) - 273.15 <br>
     *
     * @param kelvin temperature in kelvin unit
     * @return temperature in celsius unit
     */
    public double convertKelvinToCelsius(double kelvin) {
        double celsius = kelvin - CtoK_MODIFIER;
        return celsius;
    }

    /**
     * Converts Kilograms to Pounds. <br>
     * 1 Kg = 2.20462262lb
     *
     * @param kilograms Weight in kilograms unit
     * @return Weight in pounds unit
     */
    public double convertKilogramstoPounds(double kilograms) {
        double pounds = kilograms * KGtoLB_MULTIPLIER;
        return pounds;
    }
    
    /**
     * Converts kph to mps.
     *
     * @param km km per hour
     * @return meters per second
     */
    public double convertKilometersPerHourToMetersPerSecond(double km) {
        double mps = KPHtoMPS_MULTIPLIER * km;
        return mps;
    }
    
    /**
     * Converts kilometers to meters. <br>
     *
     * @param km
     * @return meters
     */
    public double convertKilometersToMeters(double km) {
        double meters = KMtoM_MULTIPLIER * km;
        return meters;
    }
    
    public double convertKilometersToMiles(double km) {
        double miles = km * KMtoMI_MULTIPLIER;
        return miles;

    }
    
    /**
     * Converts meters per second to kilometers per hour.
     *
     * @param mps meters per second
     * @return km per hour
     */
    public double convertMetersPerSecondToKilometersPerHour(double mps) {
        double kmph = MPStoKPH_MULTIPLIER * mps;

        return kmph;
    }
    
    /**
     * Converts meters per second to Miles per Hour <br>
     *
     * @param speed Speed in m/s
     * @return speed in mph
     */
    public double convertMetersPerSecondToMilesPerHour(double speed) {
        double mph = MPStoMPH_MULTIPLIER * speed;
        return mph;        
    }
    
    /**
     * Converts Meters to Feet <br>
     *
     * @param height Height in Meters
     * @return Height in Feet
     */
    public double convertMetersToFeet(double height) {
        double feet = MtoFT_MULTIPLIER * height;
        return feet;
    }
    
        /**
	 * Converts Meters to Yards <br>
	 *
	 * @param height Height in Meters
	 * @return Height in Yards
	 */
	public double convertMetersToYards(double height) {
		double yards = MtoYARD_MULTIPLIER * height;
		return yards;
	}

	/**
	 * Converts Millibars to Inches Mercury <br>
	 *
	 * @param millibars Pressure in millibars
	 * @return Pressure in inches of mercury
	 */
	public double convertMillibarsToInchesHg(double millibars) {
		double inchesHg = millibars / MILLIBARS_PER_INCHHG;
		return inchesHg;
	}

	/**
	 * Converts Millimeters to Inches <br>
	 *
	 * @param height Height in Millimeters
	 * @return Height in Inches
	 */
	public double convertMillimetersToInches(double height) {
		double inches = MMtoINCH_MULTIPLIER * height;
		return inches;
	}
	
	  /**
     * Converts Pounds to Kilograms. <br>
     * 1 Kg = 2.20462262lb
     *
     * @param pounds Weight in pounds unit
     * @return Weight in kilograms unit
     */
    public double convertPoundstoKilograms(double pounds) {
        // The compound assignment only changes the local parameter; the quotient is what is
        // returned.
        double kg = pounds /= KGtoLB_MULTIPLIER;
        return kg;
    }

        /**
     * Converts secondsperkm to seconds per mile
     *
     * @param spkm seconds/kilometer
     * @return seconds per mile
     */
    public int convertSecondsPerKilometerToSecondsPerMile(double spkm) {

        // The cast truncates toward zero, so 300 s/km times 1.609344 = 482.8 becomes 482.
        double spmi = SPKMtoSPMI_MULTIPLIER * spkm;
        return (int) spmi;
    }
    
        /**
	 * Converts Yards to Meters <br>
	 *
	 * @param height Height in Yards
	 * @return Height in Meters
	 */
	public double convertYardsToMeters(double height) {
		double meters = YARDtoM_MULTIPLIER * height;
		return meters;
	}
	
    /**
     * For example, 180 degrees gives exactly Math.PI and 90 gives Math.PI / 2.
     */
    public double degreesToRadians(double degrees) {
         return (degrees / 180.0) * Math.PI;
     }            
     
     /**
      * The inverse of degreesToRadians, so Math.PI maps back to 180.0.
      */
     public double radiansToDegrees(double radians) {
         return 180.0 *radians / Math.PI; 
     }        
    
}
