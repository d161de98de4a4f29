package com.lanvadex.fcs.common;

/**
 * One change of a shared object: code is change, reject, success, clear or delete.
 */
public interface SyncInfo
{
	String getCode();

	String getName();

	Object getOldValue();
}
