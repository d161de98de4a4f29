/*
 * Runtime context for the telephony extension, mapping getLineNumber and listen to their native
 * functions. init fetches the telephony manager once, and the context keeps the call-state
 * listener so a later listen call can unsubscribe it. The constructor stores itself in a static
 * field that the listener uses to send status events; with several contexts the field holds the
 * last one built.
 */
package com.adobe.extensions;

import android.app.Activity;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class TelephonyExtensionContext extends FREContext
{
	public static TelephonyExtensionContext instance = null;
	public TelephonyManager tm = null;
	/**
	 * Null until the first listen with true; kept after listening stops.
	 */
	public PhoneStateListener listener = null;

	public TelephonyExtensionContext()
	{
		instance = this;
		System.out.println("TelephonyExtensionContext, name: " + TelephonyExtensionContext.class.getName());
	}
	
	public void init()
	{
		// Fetched on the first call only; both functions call init before using tm.
		if( tm == null )
			tm = (TelephonyManager)getActivity().getSystemService( Context.TELEPHONY_SERVICE );
	}
	
	public Activity getAndroidActivity()
	{
		return getActivity();
	}
	
	@Override
	public void dispose() 
	{	
		System.out.println("**** TelephonyExtensionContext::dispose");
	}
	
	@Override
	public Map<String, FREFunction> getFunctions() 
    {
		Map<String,FREFunction> map;
		
		map= new HashMap<String,FREFunction>();
		map.put("getLineNumber", new ExtensionFunction_GetLineNumber());
		map.put("listen", new ExtensionFunction_Listen());
		
		return map;
    }

}
