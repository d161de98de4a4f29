/*
 * Native function that starts or stops call-state monitoring on the telephony context, chosen by
 * the boolean first argument. Starting creates a listener on first use, stores it in the context
 * and subscribes it to call-state changes; stopping unsubscribes that stored listener but keeps it
 * for reuse. The listener turns each state change into "idle", "ringing" or "offHook" and sends it
 * to the runtime as a "CallStateChange" status event through the static context instance. A flag
 * on this function object tracks whether a call is in progress.
 */
package com.adobe.extensions;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class ExtensionFunction_Listen implements FREFunction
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
			boolean listen = args[0].getAsBool();
			System.out.println("##### ExtensionFunction_Listen - in call, listen is: " + listen);
			TelephonyExtensionContext ec = (TelephonyExtensionContext)context;
			ec.init();
			
			System.out.println("##### ExtensionFunction_Listen - ec.tm is " + ec.tm);
			
			if( listen )
			{	
				// Reusing the stored listener means a later stop unsubscribes the same object that
				// was subscribed.
				if( ec.listener == null )
					ec.listener = createPhoneStateListener();
	
				System.out.println("##### ExtensionFunction_Listen - ec.listener is " + ec.listener); 	
				ec.tm.listen( ec.listener, PhoneStateListener.LISTEN_CALL_STATE );
			}
			else
			{
				// If listening was never started there is no listener, so a stop does nothing.
				if( ec.listener != null )
					ec.tm.listen( ec.listener, PhoneStateListener.LISTEN_NONE );
			}
		}
		catch (FRETypeMismatchException e)
		{
			System.out.println("##### ExtensionFunction_Listen - caught FRETypeMismatchException");
			e.printStackTrace();
		}
		catch (FREInvalidObjectException e)
		{
			System.out.println("##### ExtensionFunction_Listen - caught FREInvalidObjectException");
			e.printStackTrace();
		}
		catch (FREWrongThreadException e)
		{
			System.out.println("##### ExtensionFunction_Listen - caught FREWrongThreadException");
			e.printStackTrace();
		}

		System.out.printf("##### ExtensionFunction_Listen returning - %s\n", result != null ? result.toString() : "null");
		return result;
	}

	private PhoneStateListener createPhoneStateListener() 
	{  
		PhoneStateListener listener = new PhoneStateListener() 
		{  
			@Override  
		    public void onCallStateChanged( int state, String incomingNumber ) 
		    {  
		    	System.out.println( "InlineTelephonyListener.onCallStateChanged(state: " + state + ", incomingNumber: " + incomingNumber + ")" );
		    	
		    	// Example: RINGING while idle reports "ringing"; OFFHOOK reports "offHook" and
		    	// sets the flag; a second RINGING during that call also reports "offHook"; IDLE
		    	// reports "idle" and clears the flag.
		    	String stateString = "idle";
		    	if( state == TelephonyManager.CALL_STATE_IDLE )
		    	{
		    		callIsActive = false;
		    	}
		    	else if( state == TelephonyManager.CALL_STATE_RINGING && !callIsActive )
		    	{
		    		stateString = "ringing";
		    	}
		    	else
		    	{
		    		stateString = "offHook";
		    		callIsActive = true;
		    	}
		    	
		    	// The event goes to the most recently constructed telephony context.
		    	TelephonyExtensionContext.instance.dispatchStatusEventAsync( "CallStateChange", stateString );	
		    	
		        super.onCallStateChanged( state, incomingNumber );  
		    }
		};  
		  
		return listener;  
	}
	
	private boolean callIsActive = false;
}
