// Stand-in for the native-extension runtime's API (com.adobe.fre): the object holds a value of another type.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FRETypeMismatchException(String message)
	{
		super(message);
	}
}
