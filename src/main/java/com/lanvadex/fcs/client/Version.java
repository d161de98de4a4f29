/*
 * Holds the client's version number as three integer constants: major, minor, micro.
 */
package com.lanvadex.fcs.client;

public interface Version
{
	final static int MAJOR = 1, MINOR = 1, MICRO = 3;
}
