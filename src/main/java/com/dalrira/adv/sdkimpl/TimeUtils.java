/*
 * Decides whether a plugin update check is due, using a yyyy-MM-dd day stored in shared
 * preferences under sp_last_update_time_adv; QikuAdvImpl writes the same key after a successful
 * plugin update.
 */
package com.dalrira.adv.sdkimpl;

import android.app.Application;
import android.text.format.DateUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {
	
	private static final String TAG = "QikuAdv";
	
	/**
	 * Both dates are cut to midnight in the default time zone before subtracting, so only calendar
	 * days count. For example, 23:00 on day 1 to 01:00 on day 8 gives 7, which is true. A current
	 * date before the last one gives a negative gap, which is false.
	 */
	public static boolean isWeekOrMoreApart(Date curDate, Date lastDate){
		Calendar curCalendar = Calendar.getInstance();
		curCalendar.setTime(curDate);
		curCalendar.set(Calendar.HOUR_OF_DAY, 0);
		curCalendar.set(Calendar.MINUTE, 0);
		curCalendar.set(Calendar.SECOND, 0);
		curCalendar.set(Calendar.MILLISECOND, 0);
		
		Calendar lastCalendar = Calendar.getInstance();
		lastCalendar.setTime(lastDate);
		lastCalendar.set(Calendar.HOUR_OF_DAY, 0);
		lastCalendar.set(Calendar.MINUTE, 0);
		lastCalendar.set(Calendar.SECOND, 0);
		lastCalendar.set(Calendar.MILLISECOND, 0);
		
		int gapDay = (int)((curCalendar.getTimeInMillis()-lastCalendar.getTimeInMillis())/DateUtils.DAY_IN_MILLIS);
        Log.d(TAG, gapDay + " days from last update");
        
		if(gapDay >= 7){
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean checkTime(Application application) {
	    Log.d(TAG, "checkTime");
	    boolean shouldUpdatePlugin = false;
        Date curDate = new Date(System.currentTimeMillis());
        String lastTime = SharedPrefUtils.getString(application.getBaseContext(), "sp_last_update_time_adv");
        
            Log.d(TAG, "last update time: " + lastTime);
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date lastDate = null;
            try {
                // A ParseException is only logged, which leaves lastDate null.
                lastDate = df.parse(lastTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // With no usable stored day, today is stored and the check runs now. Seven days later
            // it becomes due again, even if no update was installed.
            if (lastDate == null) {
                Log.d(TAG, "last update time is null: go to update");
                shouldUpdatePlugin = true;
                SharedPrefUtils.putString(application.getBaseContext(), "sp_last_update_time_adv", df.format(curDate));
            } else {
                shouldUpdatePlugin = isWeekOrMoreApart(curDate, lastDate);
            }
        return shouldUpdatePlugin;
	}

}
