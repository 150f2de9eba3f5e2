package com.welvavex.mobile.util;

import java.util.Calendar;
import java.util.Date;

public class SunRiseSet {
	
	double sunRise, sunSet;
	/**
	 * eqTime is in minutes and decl in radians; computeEqTimeDecl sets both before the constructor
	 * reads them.
	 */
	private double eqTime, decl;
	
	/**
	 * Description: 
	 * 			Computes the sunrise and sunsets given the
	 * 			parameters 
	 * @param date - date to obtain sun info
	 * @param latitude - latitude to obtain sun info
	 * @param longitude - longitude to obtain sun info
	 */
	public SunRiseSet(Date date, double latitude, double longitude) {
		//compute eqtime and decl
		computeEqTimeDecl(date);
		
		//hour angle (radians)
		double ha = MathUtil.acos(Math.cos(Math.toRadians(90.833333)) / (Math.cos(latitude) * 
				Math.cos(decl)) - Math.tan(latitude) * Math.tan(decl));
		
		// Latitude and longitude are taken in radians. The results are in minutes: 720 is noon,
		// and each degree of hour angle or longitude counts as 4 minutes. Example: longitude 0, an
		// hour angle of 90 degrees and an eqTime of 0 give a sunrise of 360 (06:00) and a sunset
		// of 1080 (18:00).
		sunRise = (720 + (4 * Math.toDegrees(longitude - ha))) - eqTime;
		sunSet = (720 + (4 * Math.toDegrees(longitude + ha))) - eqTime;
	}
	
	private int computeDayOfYear(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DAY_OF_MONTH,1);
		cal.set(Calendar.MONTH,Calendar.JANUARY);
		
		return (int)((date.getTime()-cal.getTime().getTime())/(1000 * 60 * 60 * 24));
	}
	
	//approximate formula for EOT (in minutes)
	
	//E=  0.000075+
	//	(0.001868 * cos?) - 
	//      (0.032077 * sin?) -
	//      (0.014615 * cos2?) -
	//      (0.040849 * sin2?)
	
	//? = (2 * PI) / 365 * (doy-1) where doy is the day of the year ie day 89 or 360 (measured in days from January 1)
	private void computeEqTimeDecl(Date date){
		
		//gradian = (2*PI)/(365 days)
		final double grad = ((2*Math.PI)/ (365));
		//subtract days by 1 since jan 1 is 0 radians.
		final double angle = grad*(computeDayOfYear(date) - 1);

				
		//calculate trig functions
		final double sinAngle = Math.sin(angle);
		// The triple-angle terms are used only by the declination series.
		final double sinDoubleAngle = Math.sin(2*angle);
		final double sinTripleAngle = Math.sin(3*angle);

		final double cosAngle = Math.cos(angle);
		final double cosDoubleAngle = Math.cos(2*angle);
		final double cosTripleAngle = Math.cos(3*angle);
		

		//EOT formula
		eqTime = 229.18 *
		(              0.000075
		+ (0.001868 * cosAngle)
		- (0.032077 * sinAngle)
		- (0.014615 * cosDoubleAngle)
		- (0.040849 * sinDoubleAngle));

	
		//declination formula
		decl =  (0.006918)
		-       (0.399912 * cosAngle)
		+       (0.070257 * sinAngle)
		-       (0.006758 * cosDoubleAngle)
		+       (0.000907 * sinDoubleAngle)
		-       (0.002697 * cosTripleAngle)
		+       (0.00148  * sinTripleAngle);
		
	}
	
	
	/**
	 * Description:
	 * 			Gets the sunrise date
	 * @return the current date
	 */
	public Date getSunRise(){
		return new Date();
	}
	
	/**
	 * Description:
	 * 			Get the sunset date
	 * @return the current date
	 */
	public Date getSunSet(){
		return new Date();
	}

}
