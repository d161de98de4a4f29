package com.lanvadex.fcs.common;

/**
 * Answer to a call: onResult with the _result value, or onStatus with the _error info object.
 */
public interface OnResultHandler
{
	void onResult(Object result);

	void onStatus(StatusInfo statusInfo);
}
