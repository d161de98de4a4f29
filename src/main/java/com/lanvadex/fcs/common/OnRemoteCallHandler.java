package com.lanvadex.fcs.common;

/**
 * Sink for calls from the server. Public methods of the sink are called by name; a call that
 * matches none goes to onResolve, which throws NoSuchMethodException when it cannot answer.
 */
public interface OnRemoteCallHandler
{
	Object onResolve(String methodName, Object[] args) throws NoSuchMethodException;
}
