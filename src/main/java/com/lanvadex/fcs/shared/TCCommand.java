package com.lanvadex.fcs.shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An RTMP command message (type 20): method name, transaction id, command object (or null),
 * then the arguments. Built and turned into a TCMessage with getCommandResponse, or parsed from
 * a received TCMessage.
 */
public class TCCommand
{
	private int _objectEncoding;
	private String _methodName = null;
	private Object _trxID = null;
	private Object _cmdData = null;
	private List<Object> _args = new ArrayList<Object>();

	public TCCommand(int objectEncoding)
	{
		_objectEncoding = objectEncoding;
	}

	public TCCommand(TCMessage msg, int objectEncoding)
	{
		_objectEncoding = objectEncoding;
		TCJavaSerializer js = new TCJavaSerializer(msg.getMsgBuffer(), msg.getMsgLen(), objectEncoding);
		Object name = js.GetVar(false);
		_methodName = name instanceof String ? (String) name : null;
		_trxID = js.GetVar(false);
		_cmdData = js.GetVar(true);
		for (Object arg = js.GetVar(true); arg != TCJavaSerializer.END_MARKER; arg = js.GetVar(true)) {
			_args.add(arg);
		}
		if (_trxID == TCJavaSerializer.END_MARKER)
			_trxID = null;
		if (_cmdData == TCJavaSerializer.END_MARKER)
			_cmdData = null;
	}

	public void setMethodName(String methodName)
	{
		_methodName = methodName;
	}

	public String getMethodName()
	{
		return _methodName;
	}

	public void setTrxID(Object trxID)
	{
		_trxID = trxID;
	}

	public Object getTrxID()
	{
		return _trxID;
	}

	/**
	 * Adds a property to the command object, e.g. connect's app and tcUrl.
	 */
	@SuppressWarnings("unchecked")
	public void setResponseData(String key, Object value)
	{
		if (!(_cmdData instanceof Map))
			_cmdData = new LinkedHashMap<String, Object>();
		((Map<String, Object>) _cmdData).put(key, value);
	}

	public Object getCmdData()
	{
		return _cmdData;
	}

	public void setUserArg(Object arg)
	{
		_args.add(arg);
	}

	public int getNumArgs()
	{
		return _args.size();
	}

	/**
	 * Null when there is no argument i.
	 */
	public Object getArg(int i)
	{
		return i >= 0 && i < _args.size() ? _args.get(i) : null;
	}

	public void setResponseSuccess()
	{
		_methodName = "_result";
	}

	public void setResponseFailure()
	{
		_methodName = "_error";
	}

	/**
	 * Appends the status object {level, code, description} as the next argument.
	 */
	public void setInfoObj(String level, String code, String description)
	{
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("level", level);
		info.put("code", code);
		info.put("description", description);
		_args.add(info);
	}

	/**
	 * The command serialized into a type 20 message; a missing transaction id is sent as 0.
	 */
	public TCMessage getCommandResponse()
	{
		TCJavaSerializer js = new TCJavaSerializer(_objectEncoding);
		js.PutVar(_methodName, true);
		js.PutVar(_trxID == null ? Integer.valueOf(0) : _trxID, true);
		js.PutVar(_cmdData, true);
		for (Object arg : _args) {
			js.PutVar(arg, true);
		}
		TCMessage msg = new TCMessage();
		msg.setMsgID(Globals.kMsgCmd);
		msg.write(js.GetBuf(), js.GetPos());
		return msg;
	}
}
