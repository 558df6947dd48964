package com.aldelix.net;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

/**
 * A class to represent a Cookie.
 *
 */
public class Cookie implements Serializable, Cloneable {

	/**
	 * All byte fields stay null and the expiration stays -1 until set.
	 */
	public Cookie(){
	}
	
	/**
	 * Constructor for this object.
	 * @param name The unique name of this cookie
	 * @param value the value of this cookie
	 * @param domain The name of the domain this cookie is sent to
	 * @param path the path on the server that should see the cookie
	 */	
	public Cookie(String name, String value, String domain, String path) {
		init( name, value, domain, path, -1 );
	}
	
	public Cookie(String name, String value, String domain, String path, long expiration) {
		init(name, value, domain, path, expiration);
	}
	
	/**
	 * Name, domain and path must be non-null, because getBytes on null throws
	 * NullPointerException. A null value means a cookie with no '='. Bytes use the platform
	 * default charset.
	 */
	private void init(String name, String value, String domain, String path, long expiration) {
		_name = name.getBytes();
		if (value != null){
			_value = value.getBytes();	
		}else{
			_value = null;
		}
	
		_domain = domain.getBytes();
		_path = path.getBytes();
		_expiration = expiration;		
	}
	
	/**
	 * Returns the name of this cookie.
	 * @return the name of this cookie.
	 */
	public byte[] getName(){
		return _name;
	}
	
	public byte[] getValue(){
		return _value;
	}
	
	public void setValue(byte[] value_bytes){
		_value = value_bytes;
	}
	
	public void setExpiration(long expiration) {
		_expiration = expiration;
	}
	
	public byte[] getDomain(){
		return _domain;
	}
	
	public byte[] getPath(){
		return _path;
	}
	
	/**
	 * Returns -1 if this cookie does not expire or the millis 
	 * since the epoch at which it expires.
	 * @return -1 or the expiry time of this cookie
	 */
	public long getExpiration(){
		return _expiration;
	}
	
	/**
	 * returns true if this cookie has the secure attribute, false otherwise
	 * @return true if this cookie has the secure attribute, false otherwise
	 */
	public boolean isSecure(){
		return _secure;
	}
	
	/**
	 * This method sets whether this cookie should be sent over secured connections only
	 * @param secure true means the cookie should be sent across only secure connections
	 */
	public void setSecure(boolean secure){
		_secure = secure;
	}

	/**
	 * This method is used to determine whether or not this cookie is expired
	 * @return true if this cookie is expired
	 */
	public boolean isExpired(){
		// -1 means a session cookie that never expires. Any other value is an epoch-millis time
		// compared with now.
		if ( _expiration == -1 ){
			return false;
		}else {
			return _expiration < System.currentTimeMillis();
		}
	}

	/**
	 * Only the name=value pair is written, with no attributes, e.g. "id=42", or just "id" when the
	 * value is null.
	 */
	public void write(ByteArrayBuffer buffer) {
		buffer.addBytes(_name);
		if (_value != null) {
			buffer.addByte((byte)'=');
			buffer.addBytes(_value);
		}
	}
	
	@Override
	public Cookie clone() {
		try {
			// This is a shallow copy: the clone shares the byte arrays, so changing array contents
			// affects both cookies.
			return (Cookie) super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException(cnse);
		}
	}
	
	@Override
	public String toString(){
		StringBuilder buffer = new StringBuilder();
		buffer.append(new String(_name));
		if (_value != null) {
			buffer.append('=');
			buffer.append(new String(_value));
		}
		buffer.append(", path=");
		buffer.append(new String(_path));
		if(_domain != null){
			buffer.append(", domain=");
			buffer.append(new String(_domain));	
		}
		if ( _expiration > -1 ) {
			buffer.append(", expires=");			
			buffer.append(DateFormat.getDateTimeInstance().format(new Date(_expiration)));			
		}
		return buffer.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Secure and expiration are ignored, so a cookie refreshed with a new expiry equals the
		// old one. hashCode hashes the same four fields and must stay in step with this.
		if (this == o) return true;
		if (o == null || !(o instanceof Cookie)) return false;
		
		Cookie other = (Cookie) o;
		if (!ByteArrayUtils.equals(_name, other._name)) return false;
		if (!ByteArrayUtils.equals(_value, other._value)) return false;
		if (!ByteArrayUtils.equals(_path, other._path)) return false;
		if (!ByteArrayUtils.equals(_domain, other._domain)) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;
		// A null field contributes 0, matching equals, which treats two nulls as equal.
		result = 31 * result + (_name != null ? ByteArrayUtils.hashCode(_name, 0, _name.length) : 0);
		result = 31 * result + (_value != null ? ByteArrayUtils.hashCode(_value, 0, _value.length) : 0);
		result = 31 * result + (_path != null ? ByteArrayUtils.hashCode(_path, 0, _path.length) : 0);
		result = 31 * result + (_domain != null ? ByteArrayUtils.hashCode(_domain, 0, _domain.length) : 0);
		return result;
	}

	protected byte[] _name; // token
	protected byte[] _value; // value
	protected byte[] _domain; // domain attribute - optional attribute
	protected byte[] _path;
	protected boolean _secure = false; // secure attribute
	protected long _expiration = -1; // expires attribute
	
	static final long serialVersionUID = -8810900662582525353L;
}
