package com.lanvadex.fcs.shared;

import com.lanvadex.fcs.client.NetConnection;
import com.lanvadex.fcs.common.MessageDispatcher;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.Amf3Input;
import flex.messaging.io.amf.Amf3Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * TCJavaSerializer implements a serializer that serializes java objects.
 * 
 */
public class TCJavaSerializer extends TCDataParser {
    public static final Object END_MARKER = new Object(); 
    private boolean avmPlus = false;
    private Amf3Input avmPlusInput;
    private Amf3Output avmPlusOutput;

    public TCJavaSerializer(int objectEncoding) {
        setObjectEncoding(objectEncoding);        
    }

    public TCJavaSerializer(boolean boolCheckEcma, int objectEncoding) {
        m_boolCheckECMA = boolCheckEcma;
        setObjectEncoding(objectEncoding);
    }

    /**
     * Constructor taking a buffer for deserializing.
     * 
     * @param data Buffer for containing data from the server.
     * @param dataLen The length of the data.
     * @param objectEncoding Object encoding, 3 selects AMF3.
     */
    public TCJavaSerializer(final byte[] data, final int dataLen, final int objectEncoding) {
    	super(data, dataLen);
        setObjectEncoding(objectEncoding);   	    	
    }
    
    public void setObjectEncoding(int objectEncoding) {
        avmPlus = objectEncoding == ENCODING_AMF3;
        
    }

    /**
     * Serialize a variable by given value (can be a simple value, a complex object,
     * anything).
     * 
     * @param strName Name of variable, can be null.
     * @param v Value of variable.
     * @param clearTable Remove internal reference table.
     */
    public void PutVar(String strName, Object v, boolean clearTable) {
        AddToLockTable(v);
        ProcessScriptVar(new Object[] { v }, new String[] { strName });
        if (clearTable)
            CleanDirtyFlags();
    }
    
    /**
     * Serialize a variable by given value (can be a simple value, a complex object,
     * anything).
     * 
     * @param v Value of variable.
     * @param clearTable Remove internal reference table.
     */
    public void PutVar(Object v, boolean clearTable) {
    	PutVar(null, v, clearTable);
    }
    
    public Object GetVar(boolean clearTable) {
        return GetVar(null, clearTable);    	    	
    }

    /**
     * Deserialize a variable (can be a simple value, a complex object,
     * anything).
     * 
     * @param strName Name of variable, can be null.
     * @param clearTable Remove internal reference table.
     * @return A java object of variable
     */
    public Object GetVar(String strName[], boolean clearTable) {
        assert !_isStoring;
        Object v[] = new Object[1];
        if (ProcessScriptVar(v, strName) == kObjectEndType)
            v[0] = END_MARKER;
        if (clearTable)
            CleanDirtyFlags();
        return v[0];
    }
    
    /**
     * Skip a variable. This function only work in deserilization mode.
     * 
     * @return The type of the skipped variable.
     */
    public int skipVar() {
        byte varType;
        
        if (GetPos() >= GetSize())
            return kObjectEndType;
        
        varType = GetByte();
        switch (varType) {
        case kNumberType:
            SetPos(GetPos() + 8);
            break;
        case kBooleanType:
            SetPos(GetPos() + 1);
            break;
        case kReferenceType:
            SetPos(GetPos() + 2);
            break;
        case kStringType:
        case kMovieClipType:
            int iSize = GetWord();
            SetPos(GetPos() + iSize); 
        	break;
        case kLongStringType:
            iSize = GetDWord();
            SetPos(GetPos() + iSize);
        	break;
        case kDateType:
            SetPos(GetPos() + 10);
        	break;
        case kTypedObjectType: // skip the class name, then the properties
            iSize = GetWord();
            SetPos(GetPos() + iSize);
            // fall through
        case kObjectType:
            do {
                iSize = GetWord(); 
                SetPos(GetPos() + iSize);
            } while (skipVar() != kObjectEndType);
        	break;
        case kArrayType:
            GetDWord(); // skip array length
            do {
                iSize = GetWord(); 
                SetPos(GetPos() + iSize);
            } while (skipVar() != kObjectEndType);
        	break;     
        case kStrictArrayType:
            int length = GetDWord();
            for (int i = 0; i < length; i++)
                skipVar();
        	break;
        }
        
        return varType;        
    }

    /** Reference table, used to restore references */
    private Map<Integer, Object> m_refTable = new HashMap<Integer, Object>();
    private Map<Object, Integer> m_refIndex = new IdentityHashMap<Object, Integer>();
    /** Lock table, used to store object to be gc-protect */
    private Set<Object> m_lockTable = new HashSet<Object>();
    private boolean	    m_boolCheckECMA = false;
    private int         m_serializeId = 0;

    private void AddObjectToTable(Object object, int index) {
        Integer iIndex = new Integer(index);
        m_refTable.put(iIndex, object);
        m_refIndex.put(object, iIndex);
        AddToLockTable(object);
    }

    private void AddToLockTable(Object object) {
        m_lockTable.add(object);
    }

    private void CleanDirtyFlags() {
        m_refTable.clear();
        m_refIndex.clear();
        m_serializeId = 0;
    }
    
    /**
     * process a var name, read/write a var name to given stream
     */
    private void ProcessName(String strName[]) {
        if (_isStoring) {
            PutString(strName[0]);
        } else {
            strName[0] = GetString();
        }
    }

    /**
     * process a number variable
     */
    private void ProcessNumberType(Object v[]) {
        if (_isStoring) {
            PutDouble(((Number) v[0]).doubleValue());
        } else {
            v[0] = new Double(GetDouble());
        }
    }

    /**
     * process a boolean variable
     */
    private void ProcessBooleanType(Object v[]) {
        if (_isStoring) {
            PutByte((byte) (((Boolean) v[0]).booleanValue() ? 1 : 0));
        } else {
            v[0] = GetByte() != 0 ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    private void ProcessStringType(Object v[], int type) {
        if (_isStoring)
            PutString((String) v[0], type);
        else {
            v[0] = GetString(type);
            AddToLockTable(v[0]);
        }
    }
    
    /**
     * process a date variable
     */
    private void ProcessDateType(Object v[]) {
        if (_isStoring) {
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date) v[0]);
            // put time & timezone
            PutDouble(cal.getTime().getTime());
            PutWord((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000); // minutes
        } else {
            double dateValue = GetDouble();
            double d = GetWord();
            Date date = new Date((long) dateValue);
            v[0] = date;
            AddToLockTable(v[0]);
        }
    }
    
    private void ProcessAvmPlusObjectType(Object[] v, int iType) {
    	if (avmPlusOutput == null) {
    		SerializationContext.getSerializationContext().legacyMap = true;
    		avmPlusOutput = new Amf3Output(SerializationContext.getSerializationContext());
    	}
       if (_isStoring) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            avmPlusOutput.setOutputStream(outStream);
            try {
                avmPlusOutput.writeObject(v[0]);
                PutData(outStream.toByteArray(), outStream.size());
            } catch(IOException e) {
                e.printStackTrace();
            }
        } else {
            if (avmPlusInput == null) {
                avmPlusInput = new Amf3Input(SerializationContext.getSerializationContext());
            }
            ByteArrayInputStream inStream = new ByteArrayInputStream(GetBuf(),
            		GetPos(), GetSize() - GetPos());
            avmPlusInput.setInputStream(inStream);
            try {
                v[0] = avmPlusInput.readObject();
                SetPos(GetSize() - inStream.available());
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * process an object variable
     */
    private void ProcessObjectType(Object v[], int iType) {
        if (_isStoring) {
            // add this object to reference table
            AddObjectToTable(v[0], m_serializeId ++);
            if (iType == kTypedObjectType) {
                String clsname = NetConnection.getRegisteredName(v[0].getClass()); 
                if (clsname != null) {
                    PutString(clsname);
                }
            }
            
            Field[] fields = v[0].getClass().getFields();
            for (int i = 0; i < fields.length; i++) {
                try {
	                if (kObjectEndType == ProcessScriptVar(
	                        new Object[] { fields[i].get(v[0])}, 
	                        new String[] { fields[i].getName() })) {
	                    break;
	                }
                } catch (IllegalAccessException e) {
                    
                }
            }

            PutString("");
            PutByte((byte) kObjectEndType);
        } else {
            Object[] valueHolder = new Object[1];
            String[] strName = new String[1];
            Class cls = null;
            if (iType == kTypedObjectType) {
                String clsname = GetString();
                cls = NetConnection.getRegisteredClass(clsname);
                if (cls != null) {
                    try {
                        v[0] = cls.newInstance();
                        AddObjectToTable(v[0], m_serializeId ++);
	                    while (ProcessScriptVar(valueHolder, strName) != kObjectEndType) {
	                        try {
	                            Field field = cls.getField(strName[0]);
	                            // Numbers arrive as doubles; int, long and the like take them converted.
	                            if (valueHolder[0] instanceof Number)
	                                MessageDispatcher.adjustArguments(new Class<?>[] { field.getType() }, new Class<?>[] { Number.class }, valueHolder);
	                            field.set(v[0], valueHolder[0]);
	                        } catch(NoSuchFieldException e) {
	                            
	                        } catch(SecurityException e) {
	                            
	                        }
	                    }
                    } catch (InstantiationException e) {
                        iType = kObjectType; // no this class
                    } catch (IllegalAccessException e) {
                        iType = kObjectType; // no this class
                    }
                } else
                    iType = kObjectType; // no mapping for this class;
            }
            if (iType == kObjectType) {
                v[0] = new HashMap();
                // add this object to reference table
                AddObjectToTable(v[0], m_serializeId ++);
                while (ProcessScriptVar(valueHolder, strName) != kObjectEndType) {
                    ((HashMap) (v[0])).put(strName[0], valueHolder[0]);
                }
            }
        }
    }

    /**
     * process a strict array variable
     */
    private void ProcessStrictArrayType(Object v[]) {
        if (_isStoring) {
            // add this array to reference table

            AddObjectToTable(v[0], m_serializeId ++);
            int iLen = Array.getLength(v[0]);
            PutDWord(iLen);
            Object[] valueHolder = new Object[1];
            for (int i = 0; i < iLen; i++) {
            	valueHolder[0] = Array.get(v[0], i);
                if (kObjectEndType == ProcessScriptVar(valueHolder, null)) {
                    break;
                }
            }
        } else {
            int length = GetDWord();
            int id = m_serializeId ++; // the writer numbers the array before its elements
            // every element takes at least one byte of the remaining data
            int remaining = Math.max(0, GetSize() - GetPos());
            if (length < 0 || length > remaining)
                length = remaining;
            Class elemcls = null;
            Object[] valueHolder = new Object[1];
            Object[] tmpArray = new Object[length];
            int i = 0;
            while (i<length ) {
            	if (kObjectEndType == ProcessScriptVar(valueHolder, null)) 
                    break;
            	tmpArray[i] = valueHolder[0];
            	if (valueHolder[0] != null && elemcls == null) {
            		elemcls = valueHolder[0].getClass();
            	} else if (valueHolder[0] != null && elemcls != valueHolder[0].getClass()) {
            		elemcls = Object.class;
            	}
            	i++;
            }
            // A primitive array can hold no null, whether sent or left by an early end.
            if (Arrays.asList(tmpArray).contains(null) && (elemcls == Boolean.class || elemcls == Double.class))
            	elemcls = Object.class;
            if (elemcls == null || elemcls == Object.class) {
            	v[0] = tmpArray;
            } else if (elemcls == Boolean.class) {
            	boolean[] boolArray = (boolean[]) Array.newInstance(Boolean.TYPE, length);
            	for (i = 0; i < length; i++)
            		boolArray[i] = ((Boolean) tmpArray[i]).booleanValue();
            	v[0] = boolArray;
            } else if (elemcls == Double.class) {
            	double[] dblArray = (double[]) Array.newInstance(Double.TYPE, length);
            	for (i = 0; i < length; i++)
            		dblArray[i] = ((Double) tmpArray[i]).doubleValue();
            	v[0] = dblArray;
            } else if (elemcls == String.class) {
            	String[] strArray = (String[]) Array.newInstance(String.class, length);
            	for (i = 0; i < length; i++) 
            		strArray[i] = (String) tmpArray[i];
            	v[0] = strArray;
            } else if (elemcls == Date.class) {
            	Date[] dateArray = (Date[]) Array.newInstance(Date.class, length);
            	for (i = 0; i < length; i++) 
            		dateArray[i] = (Date) tmpArray[i];
            	v[0] = dateArray;
            } else {
            	v[0] = tmpArray;
            }
            
            AddObjectToTable(v[0], id);
        }
    }
    
    /**
     * process an ECMA array variable
     */
    private void ProcessECMAArrayType(Object v[]) {
        if (_isStoring) {
            // add this array to reference table
            Map<Object, Object> map = (Map<Object, Object>)v[0];
            AddObjectToTable(map, m_serializeId ++);
            PutDWord(map.size());
            Iterator<Map.Entry<Object,Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
            	Map.Entry<Object,Object> me = it.next();
                String[] strName = new String[]{me.getKey().toString()};
                Object[] valueHolder = new Object[] {me.getValue()};
                if (kObjectEndType == ProcessScriptVar(valueHolder, strName)) {
                    break;
                }
            }
            PutString("");
            PutByte((byte) kObjectEndType);
        } else {
        	Map<String, Object> map = new HashMap();
            v[0] = map; 
            // add this object to reference table
            AddObjectToTable(v[0], m_serializeId ++);
            GetDWord(); // array length, not used
            String[] strName = new String[1];
            Object[] objValue = new Object[1];
            while (ProcessScriptVar(objValue, strName) != kObjectEndType) {
            	map.put(strName[0], objValue[0]);
            }
        }
    }

    /**
     * process a null variable
     */
    private void ProcessNullType(Object v[]) {
        if (!_isStoring) {
            v[0] = null;
        }
    }

    /**
     * process a undefined variable
     */
    private void ProcessUndefinedType(Object v[]) {
        if (!_isStoring) {
            v[0] = null;
        }    	
    }
    
    /**
     * Process a reference variable: writes the reference id when storing,
     * extracts the value from the reference table into v[0] when loading.
     * 
     * @param v array will carry the value result
     */
    private void ProcessReferenceType(Object v[]) {
        if (_isStoring) {
        	assert(m_refIndex.containsKey(v[0]));
            PutWord(getRefId(v[0]));
        } else {
            int id = GetWord();
            v[0] = m_refTable.get(new Integer(id));
        }
    }
    
    /**
     * process a AMF0 variable, major entry for AMF0 serialization.
     * 
     * @param v array for value data for storing/loading the value
     * @param strName array for name data
     * @return Type of this variable.
     */
    private int ProcessScriptVar(Object v[], String[] strName) {
        int varType;
        if (_isStoring)
            varType = _ProcessScriptVar(v, strName);
        else {
        	varType = _ProcessScriptVar(v, strName);
            if (_underFlow)
                varType = kObjectEndType; // for under flow cases, return a TERM
        }
        return varType;        	
    }

    /**
     * real process function, AMF0 map
     *
	 * <pre>
	 * AMF0 TYPE           AS2 TYPE
	 * =============       ==============
	 * NUMBER              Number
	 * BOOLEAN             Boolean
	 * STRING              String
	 * REFERENCE           Stored object
	 * ECMA ARRAY          Array
	 * STRICT ARRAY        Array
	 * TYPED OBJECT        Registered class instance
	 * UNSUPPORTED TYPES   null
	 * </pre>
	 * 
     * @param v array for value data for storing/loading the value
     * @param strName array for name data
     * @return Type of this variable.
     */
    private int _ProcessScriptVar(Object v[], String[] strName) {
        int varType = kAvmPlusObjectType;
        if (_isStoring) {
        	// unwrap object to get type
        	if (v[0] == null) {
        		varType = kNullType;
        	} else if (v[0] instanceof String) {
                String s = (String)v[0];
                byte[] sbytes;
                try {
	                sbytes = s.getBytes("UTF-8");
	            } catch(UnsupportedEncodingException uex) {
	                uex.printStackTrace();
	                assert(false);
	                sbytes = new byte[0];
	            }
	            if (sbytes.length > 65535) {
	            	varType = kLongStringType;
	            } else {
	            	varType = kStringType;
	            }
            } else if (v[0] instanceof Number) {
            	varType = kNumberType;
            } else if (v[0] instanceof Boolean) {
            	varType = kBooleanType;
            } else if (isReference(v[0])) {
            	varType = kReferenceType;
            } else if (v[0].getClass().isArray()) {
            	if (!avmPlus)
            		varType = kStrictArrayType;
            } else if (v[0] instanceof Date) {
            	varType = kDateType;
           } else if (v[0] instanceof Map) {
        	   if (!avmPlus)
        		   varType = kArrayType;
           } else if (v[0] instanceof Object) {
        	   if (avmPlus) {
        		   varType = kAvmPlusObjectType;
        	   } else {
	        	   varType = kObjectType;
		           // test this object para.
		           if (NetConnection.getRegisteredName(v[0].getClass()) != null) {
		        	   varType = kTypedObjectType;
		           }
        	   }
	       } else {
	    	   varType = kUnsupportedType;
	       }
            
            if (strName != null && strName[0] != null) {
                ProcessName(strName);
            }
            
            PutByte((byte)varType);
        } else {
            if (strName != null) {
                ProcessName(strName);
            }
            varType = GetByte();
        }

        switch (varType) {
        case kNumberType:
        	ProcessNumberType(v);
        	break;
        case kBooleanType:
        	ProcessBooleanType(v);
         	break;
        case kStringType:
        case kLongStringType:
        	ProcessStringType(v, varType);
        	break;
        case kObjectType:
        case kTypedObjectType:
        	ProcessObjectType(v, varType);
        	break;        	
        case kMovieClipType:
        	ProcessStringType(v, kStringType);
        	break;
        case kNullType:
        	ProcessNullType(v);
        	break;
        case kUndefinedType:
        case kUnsupportedType:
        	ProcessUndefinedType(v);
        	break;
        case kObjectEndType:
            break; // just leave v alone
        case kReferenceType:
            ProcessReferenceType(v);            
            break;
        case kArrayType:
            ProcessECMAArrayType(v);
            break;
        case kStrictArrayType:
            ProcessStrictArrayType(v);
            break;
        case kDateType:
            ProcessDateType(v);
            break;
        case kAvmPlusObjectType:
           ProcessAvmPlusObjectType(v, varType);
           break;
        default:
            assert (false); // shall not get here
            break;
        }

        return varType;
    }    
    
    private boolean isReference(Object obj) {
    	return m_refIndex.containsKey(obj);
    }
    
    private int getRefId(Object obj) {
    	return (m_refIndex.containsKey(obj)) ? m_refIndex.get(obj).intValue() : -1;
    }
}
