/*
 * Wraps a server reply as a status code, a message and a string-keyed map of values. When encode
 * is true, String values pass through DES.encrypt when stored and DES.decrypt when read; other
 * types are stored as given. The typed getters catch their own exceptions. A null key, a missing
 * key or a failed cast returns a default instead of throwing.
 */
package com.briverel.api.model;

import com.briverel.utils.DES;
import com.briverel.utils.MyLog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RequestResult implements IRequestResult, Serializable {
    private static final long serialVersionUID = -7454082959828027429L;

    /**
     * Starts at -1, which isCorrect treats as failure until setCode stores a real status.
     */
    private int code = -1;
    private String msg;
    /**
     * Transient, so Java serialization drops it and it reads back as 0.
     */
    public transient long cacheTime;
    
    private HashMap<String, Object> map = new HashMap<String, Object>();
    private boolean encode = true;
    
    public RequestResult() {
        encode = true;
    }

    public RequestResult(boolean encode) {
        this.encode = encode;
    }
    
    public RequestResult(boolean encode, int code, HashMap<String, Object> map) {
        this.encode = encode;
        setCode(code);
        putAll(map);
    }
    
    public HashMap<String, Object> getMap() {
        return map;
    }
    
    public int getCode() {
        return code;
    }
    public void setCode(int code) {
        this.code = code;
    } 
    public String getMsg() {
        return msg;
    }
    public void setMsg(String msg) {
        this.msg = msg;
    }
    
    /**
     * Accepts codes 1 to 2999 only; 0, -1 and 3000 all count as failure.
     */
    public boolean isCorrect(){
    	return code > 0 && code < 3000;
    }
    
    public String getString(String key) { 
        String obj = null;
        try {
            if (key != null && map.containsKey(key)) {
                // When encode is set, the entry's toString is decrypted. A null entry or any
                // exception from DES.decrypt leaves obj null.
                obj = (encode) ? DES.decrypt(map.get(key).toString()) : (map.get(key).toString());
            }

        } catch (Exception e) {
            obj = null;
        }
        return obj;
    }
    
    public Object getObj(String key) {
    	Object obj = null;
		try {
			if (key != null && map.containsKey(key)) {
				obj = map.get(key);
			}
		} catch (Exception e) {
			obj = null;
		}
		return obj;
	}
    
    public Integer getInt(String key) {
    	Integer it = null;
        try {
            if (key != null && map.containsKey(key)) {
                // A plain cast. putAll stores Integer inputs as strings, so those entries fail the
                // cast, get logged and return null.
                it = (Integer)map.get(key);
            }
        } catch (Exception e) {
        	MyLog.logException(this, e);
        }
        return it;
    }
    
	public Long getLong(String key) {
		Long value = null;
		try {
			if (key != null && map.containsKey(key)) {
				value = (Long) map.get(key);
			}
		} catch (Exception e) {
			value = null;
		}
		return value;
	}
	
	public Boolean getBoolean(String key) {
		Boolean value = null;
		try {
			if (key != null && map.containsKey(key)) {
				value = (Boolean) map.get(key);
			}
		} catch (Exception e) {
			value = null;
		}
		return value;
	}
	
	public float getFloat(String key) {
		// Float.MIN_VALUE is the smallest positive float, not a negative one. It marks a missing
		// or non-Float entry.
		float value = Float.MIN_VALUE;
		try {
			if (key != null && map.containsKey(key)) {
				value = (Float) map.get(key);
			}
		} catch (Exception e) {
			value = Float.MIN_VALUE;
		}
		return value;
	}
	
	public double getDouble(String key) {
		double value = 0;
		try {
			if (key != null && map.containsKey(key)) {
				// Casting through Number accepts Integer, Long, Float or Double. Strings,
				// including every value putAll stores, give 0.
				value = ((Number) map.get(key)).doubleValue();
			}
		} catch (Exception e) {
			value = 0;
		}
		return value;
	}
	
    public void put(String key, String value) {
        if (key != null) {
            try {
                // Encrypted when encode is set. If DES.encrypt throws, the map is not changed for
                // this key.
                map.put(key, (encode) ? DES.encrypt(value) : value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    public void put(String key, int value) {
        if (key != null) {
            try {
                map.put(key, value);
            } catch (Exception e) {}
        }
    }
    
    public void put(String key, Boolean value) {
        if (key != null) {
            try {
                map.put(key, value);
            } catch (Exception e) {}
        }
    }

    /**
     * Copies Integer and Float values as unencrypted strings and encrypts String values when
     * encode is set. Every other type, including null, is skipped. An exception stops the loop
     * partway, and keys copied before it stay in the map.
     */
    public void putAll(Map<String, Object> src) {
        try {
            if(src != null){
        		for(String key : src.keySet()){
        			Object value = src.get(key);
        			if (value instanceof Integer) {
						map.put(key, String.valueOf(value));
					} else if (value instanceof Float) {
						map.put(key, String.valueOf(value));
					} else if (value instanceof String) {
						map.put(key, (encode) ? (DES.encrypt(String.valueOf(value))) : (String.valueOf(value)));
					}
        		}
            }
        } catch (Exception e) {}
        
    }

    public boolean isEncode() {
        return encode;
    }
    
    public void setEncode(boolean encode) {
        this.encode = encode;
    }
    
    public boolean containsKey(String key) {
        return map.containsKey(key);
    }
}
