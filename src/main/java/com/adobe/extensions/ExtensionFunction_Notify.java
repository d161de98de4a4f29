/*
 * Native function that posts an ongoing notification through the notification context. Its
 * arguments are the id as an int, then ticker text, title and body as strings. The icon is the
 * drawable resource looked up by name, and tapping the notification sends a VIEW intent whose URI
 * has scheme connectpro and part "this". The notification can't be cleared by the user, so it
 * stays until code cancels it.
 */
package com.adobe.extensions;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class ExtensionFunction_Notify implements FREFunction 
{
	///////////////////////////////////////////////////////////////////////////////////////////
	//
	//  Extension Exported Functions
	//
	//////////////////////////////////////////////////////////////////////////////////////////

	@Override 
	public FREObject call(FREContext context, FREObject[] args)
	{
		// Never assigned, so the call returns null in every case.
		FREObject result = null;
		try
		{
			System.out.println("##### ExtensionFunction_Notify - in call");
			NotificationExtensionContext ec = (NotificationExtensionContext)context;
			ec.init();
			
			System.out.println("##### ExtensionFunction_Notify - ec.nm is " + ec.nm);
			int id = args[0].getAsInt();
			FREObject tickerObj = args[1];
			// Current time, passed as the timestamp shown with the notification.
			long when = System.currentTimeMillis();
			String ticker = tickerObj.getAsString();
			
			System.out.println("##### ExtensionFunction_Notify - ticker is " + ticker);
	
			int resourceID = context.getResourceId("drawable.mp_connect_app");
			System.out.println("##### resource id: " + resourceID);
			
			@SuppressWarnings("deprecation")
			Notification notification = new Notification(resourceID, ticker, when);
			// Ongoing plus no-clear stop the user from dismissing it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT; 
			notification.flags |= Notification.FLAG_NO_CLEAR; 
			System.out.println("##### ExtensionFunction_Notify - notification is " + notification);
			
			Context appcontext = ec.getActivity().getApplicationContext();
			
			// Request code 0 with FLAG_UPDATE_CURRENT makes repeated posts share one pending
			// intent, updated in place instead of a new one each time.
			notification.setLatestEventInfo(appcontext, args[2].getAsString(), args[3].getAsString(), 
				PendingIntent.getActivity(appcontext, 0, 
	        		new Intent(Intent.ACTION_VIEW, Uri.fromParts("connectpro", "this", null)), 
	        		PendingIntent.FLAG_UPDATE_CURRENT));
			
			// Posting with an id that is already shown replaces that notification instead of
			// adding a second.
			ec.nm.notify(id, notification);
		}
		catch (FRETypeMismatchException e)
		{
			System.out.println("##### ExtensionFunction_Notify - caught FRETypeMismatchException");
			e.printStackTrace();
		}
		catch (FREInvalidObjectException e)
		{
			System.out.println("##### ExtensionFunction_Notify - caught FREInvalidObjectException");
			e.printStackTrace();
		}
		catch (FREWrongThreadException e)
		{
			System.out.println("##### ExtensionFunction_Notify - caught FREWrongThreadException");
			e.printStackTrace();
		}

		System.out.printf("##### ExtensionFunction_Notify returning - %s\n", result != null ? result.toString() : "null");
		return result;
	}

}
