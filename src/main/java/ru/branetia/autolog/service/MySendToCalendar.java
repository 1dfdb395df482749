/*
 * Adds a one-hour calendar event from 10:00 to 11:00 local time on a given day, with an optional
 * reminder some whole days ahead. All the work happens in the constructor. It parses the date and
 * moves the description into an empty title. When WRITE_CALENDAR is granted, it inserts the event
 * and reminder directly through the calendar provider. Otherwise it opens the calendar app with an
 * insert intent prefilled with the same fields. The direct path reports its outcome in a dialog
 * built by showResult.
 */
package ru.branetia.autolog.service;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import java.util.Calendar;
import java.util.TimeZone;

import ru.branetia.autolog.BaseActivity;
import ru.branetia.autolog.R;

public class MySendToCalendar {
	Activity activity;
	String myDEvent = "";
	String myTitle = "";
	String myDescription = "";
	Integer myRememberValue = 0;
	String myCompany = "";
	int myYear, myMonth, myDay;
	
	public MySendToCalendar(Activity activity, String myDEvent, 
			String myTitle, String myDescription,
			Integer myRememberValue, String myCompany) {
		this.activity = activity;
		this.myDEvent = myDEvent;
		this.myTitle = myTitle;
		this.myDescription = myDescription;
		this.myRememberValue = myRememberValue;
		this.myCompany = myCompany;
		
		// The date is split on "/" as year/month/day. The month is made zero-based for Calendar,
		// so a middle part of 3 gives 2, March. Fewer than three parts makes the indexing throw.
		String[] datePars = (myDEvent).split("/");
    	myYear = BaseActivity.getIntFromString(datePars[0]);
    	myMonth = BaseActivity.getIntFromString(datePars[1])-1;
    	
    	myDay = BaseActivity.getIntFromString(datePars[2]);
    	
    	/* Если в качестве myTitle пришла пустая строка
    	 * Брать в качечтве myTitle из myDescription */
    	if(this.myTitle.isEmpty()) {
			this.myTitle = this.myDescription;
			this.myDescription = "";
		}
		    	
		// Проверка разрешения на запись в календарь
    	int permissionCheck;
    	permissionCheck = ActivityCompat.checkSelfPermission(this.activity.getBaseContext(), 
    			"android.permission.WRITE_CALENDAR");
    	// Only this branch writes to the provider; without the permission the user finishes the
    	// event in the calendar app.
    	if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
    		// Прямая запись события в календарь
			Calendar cal = Calendar.getInstance();
			
			// Seconds and milliseconds keep the current time's values, because set with five
			// fields leaves them unchanged.
			cal.set(myYear, myMonth, myDay, 10, 0);
			
			long startTime = cal.getTimeInMillis();
			
			cal.set(myYear, myMonth, myDay, 11, 0);
			
			long endTime = cal.getTimeInMillis();
					
			TimeZone timeZone = cal.getTimeZone();

			ContentResolver cr = this.activity.getContentResolver(); 
			ContentValues cv = new ContentValues(); 
			cv.put(Events.DTSTART, startTime); 
			cv.put(Events.DTEND, endTime); 
			cv.put(Events.TITLE, this.myTitle); 
			cv.put(Events.DESCRIPTION, this.myDescription); 
			cv.put(Events.EVENT_LOCATION, this.myCompany); 
			// Every direct insert targets calendar id 1.
			cv.put(Events.CALENDAR_ID, 1L); 
			cv.put(Events.EVENT_TIMEZONE, timeZone.getID()); 

			// insert returns null on failure; the error dialog is shown instead.
			long eventID = 0;
			try {
				Uri eventUri = cr.insert(Events.CONTENT_URI, cv);
				if (eventUri != null) {
					eventID = Long.parseLong(eventUri.getLastPathSegment());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null URI, an exception and a non-positive id all end here, so no reminder is
			// attempted.
			if (eventID <= 0) {
				showResult(R.string.rs_calendar_send_error);
				return;
			}

			if((eventID > 0) && (this.myRememberValue > 0)) { 
				ContentResolver cr1 = this.activity.getContentResolver(); 
				ContentValues cv1 = new ContentValues(); 
				// The value is in days: 2 becomes 2 * 24 * 60 = 2880 minutes before the start.
				cv1.put(Reminders.MINUTES, this.myRememberValue * 24 * 60); // Номинал - сутки
				cv1.put(Reminders.EVENT_ID, eventID); 
				cv1.put(Reminders.METHOD, Reminders.METHOD_ALERT); 
				try { 
					cr1.insert(Reminders.CONTENT_URI, cv1); 
				} catch (Exception e) {
					showResult(R.string.rs_calendar_send_error);
					e.printStackTrace(); 
				}
			}
			
			showResult(R.string.rs_calendar_send_ok);
    	} else {
    		// Без разрешения событие добавляется через приложение календаря
			java.util.Calendar beginTime = Calendar.getInstance();
			beginTime.set(myYear, myMonth, myDay, 10, 0);
			java.util.Calendar endTime = Calendar.getInstance();
			endTime.set(myYear, myMonth, myDay, 11, 0);
			
			// The event is marked all-day and busy; the begin and end times carry the date for the
			// calendar app.
			Intent intent = new Intent(Intent.ACTION_INSERT)
	    	.setData(Events.CONTENT_URI)
	    	.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
	    	.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
	    	.putExtra(Events.TITLE, this.myTitle) 
	    	.putExtra(Events.DESCRIPTION, this.myDescription)
	    	.putExtra(Events.EVENT_LOCATION, this.myCompany)
	    	.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY)
	    	.putExtra(Events.ALL_DAY, true);
			
			this.activity.startActivity(intent);
    	}
	}

	/** The calendar dialog with the given message and an OK button. */
	private void showResult(int messageId) {
		// Used by the provider branch for both the failure and the success message.
		new AlertDialog.Builder(this.activity)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(this.activity.getResources().getString(R.string.rs_calendar_send))
			.setMessage(this.activity.getResources().getString(messageId))
			.setPositiveButton(this.activity.getResources().getString(R.string.rs_ok), null)
			.show();
	}
}
