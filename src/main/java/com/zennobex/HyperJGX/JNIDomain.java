package com.zennobex.HyperJGX;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cookie store for one URL, kept in cacheDir as "cookie_<code>.ck", where the code comes from
 * SHACode.getCode(sURL). Live instances are cached by URL in htLiveDomains.
 */
public class JNIDomain
{
	// save all domains
	private static Hashtable<String, JNIDomain> htLiveDomains = new Hashtable<String, JNIDomain>();
	
	// static
	private static final String URI_DECODE_RESERVED = ";/?:@&=+$,#";
	
	// add cookie support for domain
	String sURL = "";
	long iSHACode = 0;
	Hashtable<String, Cookie> htCookies =new Hashtable<String, Cookie>();
	String sSessionId = null;
	
	public static void saveLiveDomains()
	{
		Enumeration<JNIDomain> e = htLiveDomains.elements();
		while( e.hasMoreElements() )
		{
			JNIDomain d = e.nextElement();
			d.saveCookie();
		}
	}
	
	/**
	 * Deletes only the cookie files. Domains already in htLiveDomains keep their in-memory
	 * cookies.
	 */
	public static void clearAllDomains()
	{
		// clear all files
		File[] files = JNIFileLoader.cacheDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			try
			{
				// Delete cookie files
				if(files[i].getName().startsWith("cookie_"))
					files[i].delete();
			} catch(Exception e)
			{
			
			}
			
		}
	}
	
	public static void clearLiveDomains()
	{
		htLiveDomains.clear();
	}
	
	/**
	 * Returns null for an unknown URL when bCreate is false.
	 */
	public static JNIDomain getDomain(String sURL, boolean bCreate)
	{
		JNIDomain d = htLiveDomains.get(sURL);
		if( d == null )
		{
			if( bCreate )
			{
				d = new JNIDomain( sURL );
				htLiveDomains.put(sURL, d);
			} else
				d = null;
		}
		return d;
	}
	
	/**
	 * A missing domain is created (loading its file) and then cleared. Clearing rewrites the file
	 * as empty.
	 */
	public static void clearDomain(String sURL)
	{
		JNIDomain d = htLiveDomains.get(sURL);
		if( d == null )
		{
			d = new JNIDomain( sURL );
			htLiveDomains.put(sURL, d);
		}
		d.clearCookies();
	}
	
	/**
	 * Loads the cookie file if it is readable. An unreadable, absent or empty file leaves the
	 * domain with no cookies.
	 */
	public JNIDomain( String sURL )
	{
		long sha = SHACode.getCode(sURL);
		DataInputStream bufRead = null;
		FileInputStream fin = null;
		File dmfile = null;
		this.sURL = sURL;
		try
		{
			String fname = "cookie_" + sha + ".ck";
			// First try to load from local file system
			dmfile = new File(JNIFileLoader.cacheDir, fname);
			if( !dmfile.canRead() )
			{
				dmfile = null;
			}
		} catch( Exception e )
		{
			dmfile = null;
		}
		// if there is local cache we will try to load it
		// and then check the data
		if( dmfile != null )
		{
			try
			{
				fin = new FileInputStream(dmfile);
				bufRead = new DataInputStream(fin);
			} catch(Exception e)
			{
				if( fin != null )
				{
					// release the input stream
					try
					{
						fin.close();
						fin = null;
						if(bufRead != null) bufRead.close();
						bufRead = null;
					} catch(Exception ce)
					{
						ce.printStackTrace();
						fin = null;
						bufRead = null;
						dmfile = null;
					}
				}
			}
		}
		if( bufRead != null )
		{
			long curtime = System.currentTimeMillis();
			try
			{
				// File layout: an int count, then that many Cookie records.
				int n = bufRead.readInt();
				for( int i = 0; i < n; i++ )
				{
					JNIDomain.Cookie cookie = new JNIDomain.Cookie();
					cookie.read(bufRead);
					// Expired entries are dropped on load, including empty-key records and records
					// whose read failed, since both have expiry 0.
					if( cookie.iExpire > curtime )
						htCookies.put(cookie.sKey, cookie);
				}
				bufRead.close();
			} catch( Exception e )
			{
				e.printStackTrace();
				try
				{
					bufRead.close();
				} catch( IOException ce )
				{
					ce.printStackTrace();
				}
			}
		}
	}
	
	public void saveCookie()
	{
		long sha = SHACode.getCode(sURL);
		DataOutputStream dout = null;
		FileOutputStream fout = null;
		File dmfile = null;
		try
		{
			String fname = "cookie_" + sha + ".ck";
			// Write to the local file system
			dmfile = new File(JNIFileLoader.cacheDir, fname);
			if( dmfile != null )
			{
				// Opening the stream truncates the file before anything is written. With zero
				// cookies the file is left at 0 bytes.
				fout = new FileOutputStream(dmfile);
				dout = new DataOutputStream(fout);
			}
		} catch(Exception e)
		{
			return;
		}
		// Enum cookie
		Enumeration<String> emu = htCookies.keys();
		// The count has to be known first, because it precedes the records in the file.
		int n = 0;
		while( emu.hasMoreElements() )
		{
			emu.nextElement();
			n++;
		}
		if( n > 0 )
		{
			try
			{
				dout.writeInt(n);
				emu = htCookies.keys();
				while( emu.hasMoreElements() )
				{
					String key = emu.nextElement();
					Cookie ck = htCookies.get(key);
					ck.write(dout);
				}
				dout.close();
				dout = null;
				fout = null;
				dmfile = null;
			} catch(Exception e)
			{
				if( dout != null )
					try 
					{
						dout.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				e.printStackTrace();
				dout = null;
				fout = null;
				dmfile = null;
			}
		} else if( dout != null )
		{
			// nothing to write, release the file
			try
			{
				dout.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns "" for both a missing cookie and an expired one.
	 */
	public String getCookie(String sKey)
	{
		Cookie ck = htCookies.get(sKey);
		if( ck == null )
			return "";
		if( ck.iExpire > System.currentTimeMillis() )
			return ck.sVal;
		return "";
	}
	
	/**
	 * liveTime is in milliseconds from now. Every set rewrites the whole domain file.
	 */
	public void setCookie(String sKey, String sVal, long liveTime, boolean local)
	{
		Cookie ck = htCookies.get(sKey);
		if( ck != null )
		{
			ck.sVal = sVal;
			ck.iExpire = System.currentTimeMillis() + liveTime;
			ck.bLocal = local;
			saveCookie();
		} else
		{
			ck = new Cookie();
			ck.sKey = sKey;
			ck.sVal = sVal;
			ck.iExpire = System.currentTimeMillis() + liveTime;
			ck.bLocal = local;
			htCookies.put(sKey, ck);
			saveCookie();
		}
	}
	
	public void clearCookies()
	{
		htCookies.clear();
		saveCookie();
	}
	
	// ?key1=value1&key2=value2..
	public String getCookieURI(String mk)
	{
		long cur = System.currentTimeMillis();
		Enumeration<Cookie> e = htCookies.elements();
		StringBuffer tmp = new StringBuffer();
		while( e.hasMoreElements() )
		{
			Cookie ck = e.nextElement();
			if( ck.sVal == null || ck.sVal.length() <= 0 )
				continue;
			if( ck.iExpire > cur && ck.bLocal == false )
			{
				tmp.append(ck.sKey);
				tmp.append("=");
				tmp.append(encode(ck.sVal, false));
				tmp.append(mk);
			}
		}
		if( tmp.length() > 1 )
			tmp.deleteCharAt(tmp.length()-1);
		return tmp.toString();
	}
	
	// Cookie Class
	public class Cookie
	{
		public String sKey;
		public String sVal;
		// expire time
		public long iExpire = 0;
		public boolean bLocal = false;

		/**
		 * Record layout: a UTF key; if the key is non-empty it is followed by a UTF value, a long
		 * expiry and a boolean local flag. An empty key ends the record.
		 */
		public void read(DataInputStream buf)
		{
			try {
				sKey = buf.readUTF();
				if(sKey.length() <= 0)
				{
					sVal = null;
					iExpire = 0;
					bLocal = true;
				} else {
					sVal = buf.readUTF();
					// read expire time
					iExpire = buf.readLong();
					// read local flag
					bLocal = buf.readBoolean();
				}
			} catch (IOException e) {
				iExpire = 0;
				e.printStackTrace();
			}
		}
		public void write(DataOutputStream buf)
		{
			try {
				// A cookie with a null key or value is stored as an empty-key record, which is
				// dropped on load.
				if( this.sVal == null || this.sKey == null )
				{
					buf.writeUTF("");
					return;
				}
				buf.writeUTF(this.sKey);
				buf.writeUTF(this.sVal);
				// write expire time
				buf.writeLong(iExpire);
				// write local flag
				buf.writeBoolean(this.bLocal);
			} catch (IOException e) {
				iExpire = 0;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The unicode encoding is used.  Unicode
	 * characters are first converted to UTF-8. One or
	 * more bytes are returned for each UTF-8 character. Bytes are
	 * formatted using the hex format, prepended with a % character.
	 * <p>
	 * For example, the Euro currency character (&#x20AC;) is converted into
	 * the UTF-16 ucs4Char 0x20AC. The UTF-8 encoding of this sign into
	 * three bytes. Hex format is used to produce the following string:
	 * "%e2%82%ac"
	 * @param str escaped String
	 * @param fullUri true if encoding should not escape reserved characters
	 */
	public static String encode(final String str, boolean fullUri)
	{
	    byte[] utf8buf = null;
	    StringBuffer sb = null;

	    final int length = str.length();
	    for (int k = 0; k != length; ++k)
	    {
	        final char C = str.charAt(k);
	        if (encodeUnescaped(C, fullUri))
	        {
	            if (sb!=null) sb.append(C);
	        }
	        else
	        {
	            if (sb==null)
	            {
	                sb = new StringBuffer(length + 3);
	                sb.append(str);
	                sb.setLength(k);

	                // Six bytes is the most oneUcs4ToUtf8Char writes.
	                utf8buf = new byte[6];
	            }

	            int ucs4Char;
	            // A high surrogate is assumed to be followed by its low half. Example: D83D DE00
	            // gives (0x3D<<10)+0x200+0x10000 = 0x1F600.
	            if (C >= 0xD800 && 0xDBFF >= C)
	            {
	                // Resolve the surrogate.
	                ++k;
	                final char low = str.charAt(k);
	                ucs4Char = (((C - 0xD800) << 10) + (low - 0xDC00))
	                    + 0x10000;
	            }
	            else
	            {
	                ucs4Char = C;
	            }

	            final int utf8Length = oneUcs4ToUtf8Char(utf8buf, ucs4Char);

	            // percent-encode each UTF-8 byte
	            for (int j = 0; j < utf8Length; ++j)
	            {
	                // Masking makes the byte unsigned before it is split into two hex digits.
	                final int d = utf8buf[j] & 0xFF;
	                sb.append('%');
	                sb.append(toHexChar(d >>> 4));
	                sb.append(toHexChar(d & 0xF));
	            }
	        }
	    }
	    return sb == null ? str : sb.toString();
	}

	/**
	 * Returns true if the specified character should not be escaped.
	 *
	 * @param c The character to test
	 * @param fullUri true if return whether the given character is used for
	 *  delimiter in URI spec
	 * @return Returns true is the character is any of the "special" ones.
	 */
	private static boolean encodeUnescaped(final char c, boolean fullUri)
	{
	    return ('A' <= c && c <= 'Z')
	        || ('a' <= c && c <= 'z')
	        || ('0' <= c && c <= '9')
	        // allowed by both URI an IRI,
	        // perhaps escaped *within* a URI component
	        // but not as a delimiter
	        // and thus safe to pass this test as is
	        || ("-_.!~*'()".indexOf(c) >= 0)
	        // If a path is supposed to be interpreted as an opaque
	        // path no escaping of URI delimiters is required
	        // if the caller writes the URI correctly
	        || (fullUri ?
	                URI_DECODE_RESERVED.indexOf(c) >= 0
	            : false);
	}
	
	/**
	 * Convert a ucs4 to UTF-8 sequence.
	 *
	 * @param utf8Buffer buffer where utf8 bytes go,
	 * 	must be at least 6 bytes long
	 * @param ucs4Char Which actually is a UCS4 char
	 * @return number of bytes written
	 */
	private static int oneUcs4ToUtf8Char(final byte[] utf8Buffer,
	    int ucs4Char)
	{
	    int utf8Length = 1;

	    // not plain ASCII
	    if ((ucs4Char & ~0x7F) != 0)
	    {
	        // Each extra 5 payload bits past 11 adds a byte. For example, 0x20AC>>>11 = 4 and
	        // 4>>>5 = 0 give a length of 3, while 0xE9>>>11 = 0 gives a length of 2.
	        int i = ucs4Char >>> 11;

	        utf8Length = 2;
	        while (i != 0)
	        {
	            i >>>= 5;
	            utf8Length++;
	        }

	        i = utf8Length;
	        while (--i > 0)
	        {
	            utf8Buffer[i] = (byte) ((ucs4Char & 0x3F) | 0x80);
	            ucs4Char >>>= 6;
	        }
	        // lead byte: length prefix bits plus remaining payload
	        utf8Buffer[0] = (byte) (ucs4Char + (-1 << (8 - utf8Length)));
	    }
	    else
	    {
	        utf8Buffer[0] = (byte) ucs4Char;
	    }
	    return utf8Length;
	}
	
	/**
	 * Expects 0..15 and yields a lowercase hex digit.
	 */
	private static char toHexChar(int i)
	{
	    //0 - 9
	    if (i < 10)
	    {
	        return (char) (i + '0');
	    }
	    return (char) (i - 10 + 'a');
	}
};
