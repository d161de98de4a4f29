package com.adobe.extensions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class ExtensionFunction_GetLineNumber implements FREFunction
{
	@Override 
	public FREObject call(FREContext context, FREObject[] args)
	{
		FREObject result = null;
		
		// Only FREWrongThreadException is caught; other exceptions from the telephony calls reach
		// the caller.
		try
		{
			System.out.println("##### ExtensionFunction_GetLineNumber - in call");
			TelephonyExtensionContext ec = (TelephonyExtensionContext)context;
			ec.init();
			
			System.out.println("##### ExtensionFunction_GetLineNumber - ec.tm is " + ec.tm);
			
			String lineNumber = ec.tm.getLine1Number();
			System.out.println("##### ExtensionFunction_GetLineNumber - lineNumber is " + lineNumber);
				
			String countryISO = ec.tm.getSimCountryIso();	
			System.out.println("##### ExtensionFunction_GetLineNumber - countryISO is " + countryISO);
	
			// Yields "" for non-US/Canadian SIMs or an empty number, not the raw number.
			lineNumber = GetInternationalNumber( lineNumber, countryISO );
			result = FREObject.newObject( lineNumber );
		}
		catch (FREWrongThreadException e)
		{
			System.out.println("##### ExtensionFunction_GetLineNumber - caught FREWrongThreadException");
			e.printStackTrace();
		
		}

		System.out.printf("##### ExtensionFunction_GetLineNumber returning - %s\n", result != null ? result.toString() : "null");
		return result;
	}
	
	/**
	 * Returns "" unless the number is non-empty and the SIM country is US, CA, USA or CAN.
	 * Otherwise it returns "+1" followed by the number with a leading "+" and one leading "1"
	 * removed. For example, "+15551234567", "15551234567" and "5551234567" all become
	 * "+15551234567".
	 */
	private String GetInternationalNumber( String phoneNumber, String countryISO )
	{
		System.out.println("##### GetInternationalNumber - in call, lineNumber: " + phoneNumber + " countryCode:" + countryISO );

		String rawNumber = "";
		String countryCode = "";		
		String longDistCode = "";
		
		if ((countryISO != null) && (countryISO.length() > 0))
		{
			// Upper-casing lets "us" or "ca" match as well.
			countryISO = countryISO.toUpperCase();
		
			if ((countryISO.equals("US")) || (countryISO.equals("CA")) || (countryISO.equals("USA")) || (countryISO.equals("CAN")))
			{
				System.out.println("##### GetInternationalNumber - US or Canadian code");
				countryCode = "1";
				longDistCode = "1";
			}
		}

		if ( (phoneNumber != null) && (phoneNumber.length() > 0) && (countryCode.length() > 0) )
		{		
			// Rebuild the number with the country code taken from the SIM data.
			System.out.println("##### GetInternationalNumber - Formatting International Number");			
			
			// A number already in international form loses its "+", then its country code below.
			if ( phoneNumber.startsWith( "+" ) )
				phoneNumber = phoneNumber.substring( 1 );
			
			// Only one leading "1" is stripped, so "115551234567" becomes "+115551234567".
			if ( phoneNumber.startsWith( longDistCode ) )
			{
				// If the number has the trunk code first, drop it; the country code is prepended below.
				System.out.println("##### GetInternationalNumber - long distance code at start of number");
				phoneNumber = phoneNumber.substring( longDistCode.length() );
			}
			rawNumber = "+" + countryCode + phoneNumber;
		}
		
		System.out.println("##### GetInternationalNumber - returning:" + rawNumber);
		return rawNumber;		
	}
}
