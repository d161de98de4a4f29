package com.lanvadex.fcs.util;

/**
 * A property is missing or its value does not parse.
 */
public class FCSJPropsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FCSJPropsException(String message)
	{
		super(message);
	}
}
