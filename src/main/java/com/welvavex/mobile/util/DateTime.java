package com.welvavex.mobile.util;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.resources.ResourceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps one Calendar. The instance "get...Of..." methods return shifted milliseconds: UTC plus the
 * zone offset. They are meant to be turned back into a DateTime through DateTime(long), which
 * reads them in GMT, so its fields show the original local wall-clock time.
 */
public class DateTime {
	
	public static final int MILLIS_PER_MIN = 60 * 1000;
	public static final int MILLIS_PER_HR = 60 * MILLIS_PER_MIN;
	public static final int DAYS_PER_WEEK = 7;
	/**
	 * Computed in int: 24 * 3,600,000 = 86,400,000, which fits. Products with it become long.
	 */
	public static final long MILLIS_PER_DAY = (24 * MILLIS_PER_HR);
	/**
	 * Every instance getter reads this calendar. getCalendar hands out this same object, so
	 * changes made through it change this DateTime.
	 */
	private Calendar calendar;

    /**
     * Uses the current time in the default zone. Calendar.HOUR runs 0-11, so 0 is shown as 12. For
     * example, 00:07 gives "12:07AM" and 13:05 gives "1:05PM". The hour is never zero-padded.
     */
    public static String getTimeOfDay(boolean withAMPM){
      String timeOfDay = "";
      Calendar cal = Calendar.getInstance();
      String minuteStr = cal.get(Calendar.MINUTE) < 10 ? "0" + cal.get(Calendar.MINUTE) : Integer.toString(cal.get(Calendar.MINUTE));
      int hr = cal.get(Calendar.HOUR);
      if (hr == 0)
          hr = 12;
      timeOfDay = hr + ":" + minuteStr;
      if (withAMPM)
          timeOfDay += (cal.get(Calendar.AM_PM) == 0 ? "AM" : "PM");

      return timeOfDay;
  }
	
    /**
     * Same format as the static getTimeOfDay, but read from this instance's calendar and zone.
     */
    public String getThisTimeOfDay(boolean withAMPM) {
        String timeOfDay = "";

        String minuteStr = calendar.get(Calendar.MINUTE) < 10 ? "0" + calendar.get(Calendar.MINUTE) : Integer.toString(calendar.get(Calendar.MINUTE));
        int hr = calendar.get(Calendar.HOUR);
        if (hr == 0)
            hr = 12;
        timeOfDay = hr + ":" + minuteStr;
        if (withAMPM)
            timeOfDay += (calendar.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
        return timeOfDay;
    }
    
    /**
     * Gets a String representation of the given calendar's time of day
     * @param dateTime calendar to read the time from
     * @param withAMPM whether to append "AM" or "PM"
     * @return the time of day in the format "h:mm[AM|PM]" (12-hour clock)
     */
    public static String getTimeOfDay(Calendar dateTime, boolean withAMPM) {
        String timeOfDay = "";

        String minuteStr = dateTime.get(Calendar.MINUTE) < 10 ? "0" + dateTime.get(Calendar.MINUTE) : Integer.toString(dateTime.get(Calendar.MINUTE));
        int hr = dateTime.get(Calendar.HOUR);
        if (hr == 0)
            hr = 12;
        timeOfDay = hr + ":" + minuteStr;
        if (withAMPM)
            timeOfDay += (dateTime.get(Calendar.AM_PM) == 0 ? "AM" : "PM");
        return timeOfDay;
    }
	
    /**
     * Creates a human-readable duration from a given number of milliseconds.
     * @param millisDuration number of milliseconds to convert to a human readable string
     * @return string with format "[x day(s)] [x hour(s)] [x minute(s)]"
     */
	public static String getDaysHoursMinutesString (long millisDuration) {
		// Each unit is taken from the remainder of the next larger unit, and seconds are dropped.
		// For example, 90,060,000 ms gives "1 day 1 hour 1 minute". Zero or negative input, or
		// anything under 60,000 ms, gives "less than 1 minute".
		long days = TimeUnit.MILLISECONDS.toDays(millisDuration);
		
		long hoursMillis = millisDuration % TimeUnit.DAYS.toMillis(1);
		long hours = TimeUnit.MILLISECONDS.toHours(hoursMillis);
		
		long minutesMillis = millisDuration % TimeUnit.HOURS.toMillis(1);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(minutesMillis);
		
		String durationStr = "";
		if (days > 0) {
			durationStr += (days > 1 ?
					String.format("%d days", days) : String.format("1 day"));
		}
		if (hours > 0) {
			if (durationStr.length() > 0) {
				durationStr += " ";
			}
			durationStr += (hours > 1 ?
					String.format("%d hours", hours) : String.format("1 hour"));
		}
		if (minutes > 0) {
			if (durationStr.length() > 0) {
				durationStr += " ";
			}
			durationStr += (minutes > 1 ?
					String.format("%d minutes", minutes) : String.format("1 minute"));
		}
		if (!(days > 0 || hours > 0 || minutes > 0)) {
			durationStr = "less than 1 minute";
		}
		return durationStr;
	}
	
	/**
	 * Formats seconds as "m:ss", or as "h:mm:ss" once there is at least one hour. Minutes are
	 * padded only when hours are shown. For example, 65 gives "1:05" and 3725 gives "1:02:05".
	 */
	public static String getTimeString(long seconds){
		StringBuffer timeStringBuf = new StringBuffer(10);
        int minutes = (int) (seconds / 60);
        seconds = seconds % 60;
        int mins = minutes % 60;
        int hrs = minutes / 60; 
        
        if (hrs > 0){
            timeStringBuf.append(hrs +  ":");
            if (mins < 10){
                timeStringBuf.append( "0");
            }
        }
        
        timeStringBuf.append( mins + ":");
        
        if (seconds < 10){
            timeStringBuf.append( "0");
        }
        
        timeStringBuf.append( seconds);
        return timeStringBuf.toString();
    }
	
	
	/**
	 * Takes the duration in milliseconds and returns the equivalent as an integer number of days
	 * @param millisecondsDuration Duration in milliseconds
	 * @return equivalent days of the duration provided in milliseconds
	 */
	public static int millisecondsToDays(long millisecondsDuration) {
		// Truncates toward zero, so 47 hours gives 1 day.
		return (int) ((millisecondsDuration / 1000)/ 60 / 60 / 24);
	}
	
	
   public final long getStartOfMonth(){
      // Steps back (day of month - 1) whole days, then snaps to midnight. For example, on the 15th
      // it subtracts 14 days. The result is in the same shifted form as getTime.
      return new DateTime(getTime() - (((Integer.parseInt(getDayOfMonth().trim()) - 1) * MILLIS_PER_DAY))).getStartOfDay();
   } 

   public final long getEndOfMonth(){
      // Steps forward to the last day of the month, then to 23:59:59.000. For example, on 10 April
      // it adds 30 - 10 = 20 days.
      return new DateTime(getTime() + (((getNumberOfDaysForCurrentMonth() - Integer.parseInt(getDayOfMonth().trim())) * MILLIS_PER_DAY))).getEndOfDay();
   }
   
   
    /**
     * Gets the time <b>in milliseconds</b> since January 1, 1970 00:00:00 UTC, shifted by the calendar's time zone offset
     * @return time in milliseconds
     */
    public long getTime() {
       // Adds the zone offset, so the value is local wall-clock time expressed as if it were UTC.
       // It is not a true instant. The start/end helpers below build on this value.
       return calendar.getTime().getTime() + getTimeZoneRawOffset();
    }

    public long getTimeZoneRawOffset() {
       // The first argument 1 is the AD era. TimeZone.getOffset with date fields includes any
       // daylight saving amount for that date, not only the raw offset.
       return calendar.getTimeZone().getOffset(1, calendar.get(Calendar.YEAR), 
             calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), 
             getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond());
 }

   public String getTimeZoneID() {
      TimeZone tz = this.calendar.getTimeZone();
      return tz.getID();
   }
   
    /**
     * Get the year for the given date. Returns the value in the correct century. Used the system's Calendar object.
     * @param shortForm - boolean flag that indicates whether only the last two digits of the year are returned (89, rather than 1989)
     * @return String containing year of given date
     */
    public String getYear(boolean shortForm) {
       String yearStr = calendar.get(Calendar.YEAR) + "";
       if(shortForm){
          // Keeps the last two characters, so 1989 gives "89" and 2005 gives "05".
          yearStr = yearStr.substring(yearStr.length() - 2, yearStr.length());
       }
       return yearStr;
    }
   

   /**
    * Get a string representing the month using localized strings.
    * @param numeric - boolean flag indicating whether the numeric form of the month should be used (9) or the textual (September)
    * @param shortForm - boolean flag indicating whether the short label of the month is used instead of the long one
    * @return String containing month of given date
    */
   public String getMonth(boolean numeric, boolean shortForm) {
      String monthString;

      // Calendar.MONTH is 0-based. The numeric form is 1-based and not padded.
      switch (calendar.get(Calendar.MONTH)) {
         case Calendar.JANUARY:
            monthString = numeric ? "1" : (shortForm ? ResourceManager.getString("januaryShortLabel") : ResourceManager.getString("januaryLongLabel"));
            break;
         case Calendar.FEBRUARY:
            monthString = numeric ? "2" : (shortForm ? ResourceManager.getString("februaryShortLabel") : ResourceManager.getString("februaryLongLabel"));
            break;
         case Calendar.MARCH:
            monthString = numeric ? "3" : (shortForm ? ResourceManager.getString("marchShortLabel") : ResourceManager.getString("marchLongLabel"));
            break;
         case Calendar.APRIL:
            monthString = numeric ? "4" : (shortForm ? ResourceManager.getString("aprilShortLabel") : ResourceManager.getString("aprilLongLabel"));
            break;
         case Calendar.MAY:
            monthString = numeric ? "5" : (shortForm ? ResourceManager.getString("mayShortLabel") : ResourceManager.getString("mayLongLabel"));
            break;
         case Calendar.JUNE:
            monthString = numeric ? "6" : (shortForm ? ResourceManager.getString("juneShortLabel") : ResourceManager.getString("juneLongLabel"));
            break;
         case Calendar.JULY:
            monthString = numeric ? "7" : (shortForm ? ResourceManager.getString("julyShortLabel") : ResourceManager.getString("julyLongLabel"));
            break;
         case Calendar.AUGUST:
            monthString = numeric ? "8" : (shortForm ? ResourceManager.getString("augustShortLabel") : ResourceManager.getString("augustLongLabel"));
            break;
         case Calendar.SEPTEMBER:
            monthString = numeric ? "9" : (shortForm ? ResourceManager.getString("septemberShortLabel") : ResourceManager.getString("septemberLongLabel"));
            break;
         case Calendar.OCTOBER:
            monthString = numeric ? "10" : (shortForm ? ResourceManager.getString("octoberShortLabel") : ResourceManager.getString("octoberLongLabel"));
            break;
         case Calendar.NOVEMBER:
            monthString = numeric ? "11" : (shortForm ? ResourceManager.getString("novemberShortLabel") : ResourceManager.getString("novemberLongLabel"));
            break;
         case Calendar.DECEMBER:
            monthString = numeric ? "12" : (shortForm ? ResourceManager.getString("decemberShortLabel") : ResourceManager.getString("decemberLongLabel"));
            break;
         default:
            monthString = "";
      }

      return monthString;
   }

   
    /**
     * Get a string representing the day of the month (1-31)
     * @return String containing day of month of given date
     */
    public String getDayOfMonth() {
       return calendar.get(Calendar.DAY_OF_MONTH) + "";
    }

  

   /**
    * Get a string representing the day of the week (Friday).
    * @param shortForm - boolean flag indicating whether to return the short form of the day (FRI) or the long form (Friday)
    * @return String representation of the day of the week
    */
   public String getDayOfWeek(boolean shortForm) {
      String result = "";
      // An unexpected field value leaves the result as "".
      switch (calendar.get(Calendar.DAY_OF_WEEK)) {
         case Calendar.SUNDAY:
            result = shortForm ? ResourceManager.getString("sundayShortLabel") : ResourceManager.getString("sundayLongLabel");
            break;
         case Calendar.MONDAY:
            result = shortForm ? ResourceManager.getString("mondayShortLabel") : ResourceManager.getString("mondayLongLabel");
            break;
         case Calendar.TUESDAY:
            result = shortForm ? ResourceManager.getString("tuesdayShortLabel") : ResourceManager.getString("tuesdayLongLabel");
            break;
         case Calendar.WEDNESDAY:
            result = shortForm ? ResourceManager.getString("wednesdayShortLabel") : ResourceManager.getString("wednesdayLongLabel");
            break;
         case Calendar.THURSDAY:
            result = shortForm ? ResourceManager.getString("thursdayShortLabel") : ResourceManager.getString("thursdayLongLabel");
            break;
         case Calendar.FRIDAY:
            result = shortForm ? ResourceManager.getString("fridayShortLabel") : ResourceManager.getString("fridayLongLabel");
            break;
         case Calendar.SATURDAY:
            result = shortForm ? ResourceManager.getString("saturdayShortLabel") : ResourceManager.getString("saturdayLongLabel");
            break;
      }
      return result;
   }
   
    /**
     * Get the day of the week as it's represented in Java as an integer.
     * @return the Calendar.DAY_OF_WEEK value (Calendar.SUNDAY to Calendar.SATURDAY)
     */
    public int getDayOfWeek() {
    	return calendar.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * Maps to a Monday-first index (Monday = 0 ... Sunday = 6). This matches the order of
     * getDayCharacters and getDaysOfWeek. Any other value gives -1.
     */
    public int getMappedDayOfWeek() {
        switch (calendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return -1;
        }
    }
   public final long getStartOfWeek() {
      // Weeks start on Monday. Sunday (1) - Monday (2) = -1 becomes 6, so a Sunday steps back to
      // the Monday before it. For example, a Wednesday (4) steps back 2 days.
      int daysToSubtract = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;

      if (daysToSubtract < 0) {
         daysToSubtract += DAYS_PER_WEEK;
      }

      return getTime() - (MILLIS_PER_DAY * daysToSubtract) - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond());
   }

   public final long getEndOfWeek() {
      // Moves forward to the Sunday that closes the Monday-based week. For example, a Monday (2)
      // adds 6 days. The last term lands on 23:59:59.000 of that Sunday.
      int daysToAdd = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 0 : 8 - calendar.get(Calendar.DAY_OF_WEEK);

      return getTime() + (MILLIS_PER_DAY * daysToAdd) + (DateTime.MILLIS_PER_DAY - 1000 - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond()));
   }
  
   public final long getStartOfDay() {
      // Subtracts the time already elapsed today, giving 00:00:00.000 in the shifted time of
      // getTime. Every term is int: at most 23 * 3,600,000 + 59 * 60,000 + 59,999.
      return getTime() - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond());
   }
   
   /**
    * Start of the given weekday (Calendar.DAY_OF_WEEK value) within the current Monday-based week.
    */
   public final long getStartOfDay(int weekDay) {
      int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      // Sunday counts as the last day of the week. If today is Sunday and the target is Monday, -1
      // becomes 6 days back. If today is Wednesday (4) and the target is Sunday (1), 3 becomes -4,
      // which moves 4 days forward. When both days are the same, the result is 0.
      int daysToSubtract = dayOfWeek - weekDay;
      if (dayOfWeek == Calendar.SUNDAY && daysToSubtract != 0){
         daysToSubtract += DAYS_PER_WEEK;
      }
      else if (weekDay == Calendar.SUNDAY && daysToSubtract != 0){
         daysToSubtract -= DAYS_PER_WEEK;
      }

      return getTime() - (MILLIS_PER_DAY * daysToSubtract) - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond());
   }

   /**
    * End of the given weekday (Calendar.DAY_OF_WEEK value) within the current Monday-based week.
    */
   public final long getEndOfDay(int weekDay) {
      int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
      // Same day offset as getStartOfDay(int). The tail then moves to 23:59:59.000 of that day.
      int daysToSubtract = dayOfWeek - weekDay;
      if (dayOfWeek == Calendar.SUNDAY && daysToSubtract != 0){
         daysToSubtract += DAYS_PER_WEEK;
      }
      else if (weekDay == Calendar.SUNDAY && daysToSubtract != 0){
         daysToSubtract -= DAYS_PER_WEEK;
      }

      return getTime() - (MILLIS_PER_DAY * daysToSubtract) + ((DateTime.MILLIS_PER_DAY - 1000) - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond()));
   }


   /**
    * Gets the last second of the current day.
    * @return time in milliseconds of 23:59:00.000 of this day
    */
   public final long getEndOfDay() {
      // Midnight plus MILLIS_PER_DAY - 1000 gives 23:59:59.000, one second before the next
      // midnight.
      return getTime() + ((DateTime.MILLIS_PER_DAY - 1000) - (getHrOfDay() * MILLIS_PER_HR + getMinute() * MILLIS_PER_MIN + getSecond() * 1000 + getMilliSecond()));
   }
   

    /**
     * Set time for this DateTime.
     * <BR>
     *  <b>NOTE: Does NOT take time zone into account</b>
     * @param date
     */
    public void setTime(Date date) {
       // The calendar keeps its own zone, and the Date is taken as an instant.
       calendar.setTime(date);
    }

    /**
     * Set the time for this DateTime from milliseconds
     * @param timeInMilliSeconds
     */
    public void setTime(long timeInMilliSeconds) {
        Date date = new Date(timeInMilliSeconds);
        setTime(date);
    }

   
    public Calendar getCalendar() {
    	return calendar;
    }
    
	 /**
	  * Constructor which uses the device default time zone
	  */
	 public DateTime() {
	    calendar = Calendar.getInstance();
	 }

	 /**
	  * Constructor that sets date/time to now in specified time zone
	  * @param timeZone time zone
	  */
	 public DateTime(TimeZone timeZone) {
	    super();
	    calendar = Calendar.getInstance(timeZone);
	 }

	 /**
	  * Constructs the Time/Date from the given parameter
	  * @param millisSinceUTC time/date to set (GMT time)
	  */
	 public DateTime(long millisSinceUTC) {
	    // Always GMT, so shifted values from getTime and related methods read back as local
	    // wall-clock fields.
	    calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	    calendar.setTime(new Date(millisSinceUTC));
	 }

   /**
    * Get the current hour of the day (hh)
    * @return int current hour
    */
    public int getHrOfDay() {
         return calendar.get(Calendar.HOUR_OF_DAY);
    }


   /**
    * Get the current minute of the day (mm)
    * @return int current minute
    */
   public int getMinute() {
      return calendar.get(Calendar.MINUTE);
   }

   /**
    * Get the current second (ss)
    * @return int current second
    */
   public int getSecond() {
      return calendar.get(Calendar.SECOND);
   }

   /**
    * Get the current millisecond (ms)
    * @return int current millisecond
    */
   public int getMilliSecond() {
      return calendar.get(Calendar.MILLISECOND);
   }
   


    public char[] getDayCharacters() {
        char[] dayChars = new char[7];
        dayChars[0] = ResourceManager.getString("mondayFirstCharacter").charAt(0);
        dayChars[1] = ResourceManager.getString("tuesdayFirstCharacter").charAt(0);
        dayChars[2] = ResourceManager.getString("wednesdayFirstCharacter").charAt(0);
        dayChars[3] = ResourceManager.getString("thursdayFirstCharacter").charAt(0);
        dayChars[4] = ResourceManager.getString("fridayFirstCharacter").charAt(0);
        dayChars[5] = ResourceManager.getString("saturdayFirstCharacter").charAt(0);
        dayChars[6] = ResourceManager.getString("sundayFirstCharacter").charAt(0);
        return dayChars;
    }

    public String[] getDaysOfWeek(boolean shortForm) {
        String[] days = new String[7];
        days[0] = ResourceManager.getString(shortForm ? "mondayShortLabel" : "mondayLongLabel");
        days[1] = ResourceManager.getString(shortForm ? "tuesdayShortLabel" : "tuesdayLongLabel");
        days[2] = ResourceManager.getString(shortForm ? "wednesdayShortLabel" : "wednesdayLongLabel");
        days[3] = ResourceManager.getString(shortForm ? "thursdayShortLabel" : "thursdayLongLabel");
        days[4] = ResourceManager.getString(shortForm ? "fridayShortLabel" : "fridayLongLabel");
        days[5] = ResourceManager.getString(shortForm ? "saturdayShortLabel" : "saturdayLongLabel");
        days[6] = ResourceManager.getString(shortForm ? "sundayShortLabel" : "sundayLongLabel");
        return days;
    }

    public String[] getMonths(boolean shortForm) {
        String[] months = new String[12];
        months[0] = ResourceManager.getString(shortForm ? "januaryShortLabel" : "januaryLongLabel");
        months[1] = ResourceManager.getString(shortForm ? "februaryShortLabel" : "februaryLongLabel");
        months[2] = ResourceManager.getString(shortForm ? "marchShortLabel" : "marchLongLabel");
        months[3] = ResourceManager.getString(shortForm ? "aprilShortLabel" : "aprilLongLabel");
        months[4] = ResourceManager.getString(shortForm ? "mayShortLabel" : "mayLongLabel");
        months[5] = ResourceManager.getString(shortForm ? "juneShortLabel" : "juneLongLabel");
        months[6] = ResourceManager.getString(shortForm ? "julyShortLabel" : "julyLongLabel");
        months[7] = ResourceManager.getString(shortForm ? "augustShortLabel" : "augustLongLabel");
        months[8] = ResourceManager.getString(shortForm ? "septemberShortLabel" : "septemberLongLabel");
        months[9] = ResourceManager.getString(shortForm ? "octoberShortLabel" : "octoberLongLabel");
        months[10] = ResourceManager.getString(shortForm ? "novemberShortLabel" : "novemberLongLabel");
        months[11] = ResourceManager.getString(shortForm ? "decemberShortLabel" : "decemberLongLabel");
        return months;
    }

    /**
     * Returns a Monday-first index: (DAY_OF_WEEK + 5) % 7 turns Sunday (1) into 6 and Monday (2)
     * into 0. The range check throws before any field is set. A month outside 0-11 is logged and
     * leaves the calendar at the current date, so that date's weekday is returned.
     */
    public int getFirstWeekdayOfTheMonth(int month, int year) {
      // Declare first of month variables
      Calendar firstOfMonth = Calendar.getInstance();
      try{  
         if((month > 11) || (month < 0))
              throw new IllegalArgumentException("DT::GST you've passed in incorrect parameters!");
          
          // Set the day, month, and year of first day
          firstOfMonth.set(Calendar.MONTH, month);
          firstOfMonth.set(Calendar.YEAR, year);
          firstOfMonth.set(Calendar.DAY_OF_MONTH, 1);
      } catch (IllegalArgumentException e){
         Debug.debugWrite("DT::GST IllegalArgumentException: " + e);
      }
      
      
      // Calculate and return the weekday (Monday = 0 ... Sunday = 6)
      return (firstOfMonth.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    public int getNumberOfDaysForCurrentMonth() {
      // Month is Calendar's 0-based value.
      return getNumberOfDaysForMonth(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR));
    }
       
    /**
     * Month is 0-based (Calendar.JANUARY = 0). A month outside 0-11 is logged and returns 0.
     */
    public int getNumberOfDaysForMonth(int month, int year) {
      int numberOfDays = 0;
      try{
            
            if((month > 11) || (month < 0))
                throw new IllegalArgumentException("DT::GNODFM you've passed in incorrect parameters!");
 
            switch (month) {
         case (Calendar.JANUARY):
         case (Calendar.MARCH):
         case (Calendar.MAY):
         case (Calendar.JULY):
         case (Calendar.AUGUST):
         case (Calendar.OCTOBER):
         case (Calendar.DECEMBER):
               numberOfDays = 31;
               break;
            case (Calendar.APRIL):
            case (Calendar.JUNE):
            case (Calendar.SEPTEMBER):
            case (Calendar.NOVEMBER):
               numberOfDays = 30;
               break;
            case (Calendar.FEBRUARY):
               // Gregorian leap rule: 2000 gives 29, 1900 gives 28, 2024 gives 29.
               numberOfDays = ((((year % 4) == 0) && ((year % 100) != 0)) || ((year % 400) == 0)) ? 29 : 28;
               break;
         }
         
      } catch (IllegalArgumentException e){
         Debug.debugWrite("DT::GNODFM IllegalArgumentException: " + e);
      }
      return numberOfDays;

    }    



    public String getStartOfWeekInString(boolean shortForm) {
        // Reads the shifted week start back through the GMT constructor, so the fields shown are
        // the local ones.
        DateTime startOfWeek = new DateTime(getStartOfWeek());
        return startOfWeek.getDayOfWeek(shortForm) + ", " + startOfWeek.getDayOfMonth() + " " + startOfWeek.getMonth(false, shortForm) + " " + startOfWeek.getYear(shortForm);
    }

    
    public String getEndOfWeekInString(boolean shortForm) {
        DateTime endOfWeek = new DateTime(getEndOfWeek());
        return endOfWeek.getDayOfWeek(shortForm) + ", " + endOfWeek.getDayOfMonth() + " " + endOfWeek.getMonth(false, shortForm) + " " + endOfWeek.getYear(shortForm);
    }

    
    public String getDate(boolean shortForm) {
        return getDayOfWeek(shortForm) + ", " + getDayOfMonth() + " " + getMonth(false, shortForm) + " " + getYear(shortForm);
    }
    
    public static long getCurrentTimeInLocalTimeZone(){
       long time = System.currentTimeMillis();
       TimeZone tz = TimeZone.getDefault();
       Calendar cal = Calendar.getInstance(tz);
       // The same shift as getTime: the current instant plus the default zone's offset, including
       // daylight saving.
       return time + (tz.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY) * MILLIS_PER_HR + cal.get(Calendar.MINUTE) * MILLIS_PER_MIN + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MILLISECOND )));
       

    }
    
    /**
     * Uses no colons, with h/m/s/ms markers instead. Milliseconds are padded only to two digits,
     * so 5 ms gives "05" and 123 ms gives "123".
     */
    public String getDateStringForFileNameUse() {
        String str = calendar.get(Calendar.YEAR) + "-";
        str += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) +"-";
        str += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
        str += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + "h";
        str += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + "m";
        str += convertToTwoDigits(calendar.get(Calendar.SECOND)) + "s";
        str += convertToTwoDigits(calendar.get(Calendar.MILLISECOND)) + "ms";
        return str;
    }
 
    /**
     * Gets a <code>String</code> representation of the <code>DateTime</code> in the ISO 8601 date format.
     * @return the date in the format <code>"yyyy-mm-ddThh:mm:ss"</code>
     */
    public String getDateFormatString() {
       return getDateFormatString(false);
    }
    
    /**
     * Gets a <code>String</code> representation of the <code>DateTime</code> in the ISO 8601 date format.
     * @param isUtc if true then the date is in UTC and denoted by the "Z" suffix
     * @return the date in the format <code>"yyyy-mm-ddThh:mm:ss[TimeZoneSpecifier]"</code>
     */
    public String getDateFormatString(boolean isUtc) {
      // Both branches read the fields in the calendar's own zone. Only the "Z" suffix differs, so
      // it matches the fields only when the calendar is in GMT/UTC, as after DateTime(long).
      String str;
      if(!isUtc){
         str = calendar.get(Calendar.YEAR) + "-";
         str += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) +"-";
         str += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
         str += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
         str += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + ":";
         str += convertToTwoDigits(calendar.get(Calendar.SECOND));
      }
      else{
         str = calendar.get(Calendar.YEAR) + "-";
         str += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) +"-";
         str += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "T";
         str += convertToTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":";
         str += convertToTwoDigits(calendar.get(Calendar.MINUTE)) + ":";
         str += convertToTwoDigits(calendar.get(Calendar.SECOND)) + "Z";
      }
      
      return str;
    }
    
    /**
     * Prefixes "0" only when the text is a single character. For example, 7 gives "07", and 12 and
     * 123 are unchanged.
     */
    private String convertToTwoDigits(int digitString) {
        String convertedDigit = digitString + "";
        if (convertedDigit.length() == 1) {
            convertedDigit = "0" + convertedDigit;
        }
        return convertedDigit;
    }


    /**
     * Format is MM/dd/yyyy.
     */
    public String getDateOnlyString() {
       String dateString = "";
       dateString += convertToTwoDigits(calendar.get(Calendar.MONTH) + 1) + "/";
       dateString += convertToTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + "/";
       dateString += calendar.get(Calendar.YEAR) + "";
       return dateString;
    }

    public static int parseTimeDuration(String timeDurationStr){
        int totalDurationInSeconds = 0;
        // Accepts only the PT[nH][nM][nS] form of ISO 8601 durations, with whole numbers and any
        // letter case. For example, "PT1H30M" gives 5400. Any other text, including day parts or
        // fractional seconds, returns 0, and so does a bare "PT".
        Pattern p = Pattern.compile("^PT(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?$", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(timeDurationStr);
        if(m.find()){
            String hoursStr = m.group(1);
            String minutesStr = m.group(2);
            String secondsStr = m.group(3);
            float timeHours = hoursStr != null ? Float.parseFloat(hoursStr) * 3600 : 0;
            float timeMinutes = minutesStr != null ? Float.parseFloat(minutesStr) * 60 : 0;
            float timeSeconds = secondsStr != null ? Float.parseFloat(secondsStr) : 0;
            totalDurationInSeconds = (int) (timeHours + timeMinutes + timeSeconds);
        }
        return totalDurationInSeconds;
    }

	public static long daysToMilliseconds(int notificationLifetimeInDays) {
		// The cast to long comes before multiplying. In int, 25 days (2,160,000,000 ms) would
		// already exceed Integer.MAX_VALUE.
		return (long)notificationLifetimeInDays * 24 * 60 * 60 * 1000;
	}
}
