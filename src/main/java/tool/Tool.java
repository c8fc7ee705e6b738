package tool;

import java.io.PrintWriter;
import java.math.BigInteger;

import org.apache.log4j.Logger;

public class Tool {
	static Logger log = Logger.getLogger("agent_log");
	
	/**
	 * get IP string as "ddd.ddd.ddd.ddd" from the 4 bytes at offset
	 * @param data byte array
	 * @param offset byte offset
	 * @return the dotted IP string, or null if fewer than 4 bytes are available
	 */
	public static String getIPString( byte[] data, int offset){
		String rc = null;	
		StringBuffer buf = new StringBuffer();	
		if (data.length-offset >= 4){
			for (int i = 0; i < 4; i ++){
				if (i != 3) 
					buf.append(( data[i+offset] & 0x00FF) + ".");
				else		
					buf.append( data[i+offset] & 0x00FF);
			}
			rc = buf.toString();
		}
		return rc;
	}
	
	/**
	 * get INT from little endian binary (at most 4 bytes are used)
	 * @param b byte array
	 * @param offset byte offset
	 * @param len int byte length
	 * @return the value, or 0 on null or too short input
	 */
	public static int getInt(byte[] b, int offset, int len){
		int v = 0;
		if (b == null){
			v = 0;
		}else if (b.length < len || b.length < offset+len){
			log.error("getInt:bad input-array.length="+b.length+" len="+len+" offset="+offset);
			v = 0;
		}else{
			// Bytes past the fourth are ignored. Masking before the shift stops a negative byte
			// from sign-filling the upper bits, e.g. {0x34,0x12} gives 0x1234 = 4660. Four bytes
			// with the top bit set give a negative int.
			for (int i = 0; i < 4 && i < len; i ++){
				v = v | ((b[offset+i] & 0x000000FF) << (8*i));
			}
		}
		return v;
	}

	
	/**
	 * get LONG from little endian binary (at most 8 bytes are used)
	 * @param b byte array
	 * @param offset byte offset
	 * @param len int byte length
	 * @return the value, or 0 on null or too short input
	 */
	public static long getLong(byte[] b, int offset, int len){
		long v = 0;
		if (b == null){
			v = 0;
		}else if (b.length < len || b.length < offset+len){
			log.error("getInt:bad input-array.length="+b.length+" len="+len+" offset="+offset);
			v = 0;
		}else{
			for (int i = 0; i < 8 && i < len; i ++){
				// The cast to long comes before the shift because an int shift of 32 or more wraps
				// its count and would overwrite the low bytes.
				v = v | (((long)b[offset+i] & 0x00000000000000FF) << (8*i));
			}
		}
		return v;
	}
	
		
	/**
	 * get unsigned BIGINT from little endian binary
	 * @param b byte array
	 * @param offset byte offset
	 * @param len int byte length
	 * @return the value, or 0 on null or too short input
	 */
	public static BigInteger getBigInteger(byte[] b, int offset, int len){
		BigInteger v = new BigInteger("0");
		byte[] rc = null;
		if (b == null){
		}else if (b.length < len || b.length < offset+len){
			log.error("getInt:bad input-array.length="+b.length+" len="+len+" offset="+offset);
		}else{
			rc = getByte(b, offset, len);
			StringBuffer buf = new StringBuffer();
			// Two-digit padding keeps each byte in its place. Inserting at the front puts later
			// bytes first, so {0x01,0x80} becomes "8001" = 32769. Parsing hex digits always gives
			// a non-negative value.
			for (int i=0; i < rc.length; i ++){
				String h = Integer.toHexString(0xFF&rc[i]);
				if (h.length()==1){
					h = "0" + h;
				}
				buf.insert(0, h);
			}
			v =new BigInteger(buf.toString(),16);
		}
		return v;
	}
	
	/**
	 * copy BYTES out of a byte array
	 * @param b byte array
	 * @param offset byte offset
	 * @param len int byte length
	 * @return a new array with the copied bytes
	 */
	public static byte[] getByte(byte[] b, int offset, int len){
		byte[] rc = new byte[len];
		// Throws if offset+len runs past the array; a negative len throws when the array is made.
		System.arraycopy(b, offset, rc, 0, len);
		return rc;
	}
	
	/**
	 * get BYTES as hex string, in array order
	 * @param b byte array
	 * @param offset byte offset
	 * @param len int byte length
	 * @return as String in hexadecimal
	 */
	public static String getHexBytesString(byte[] b, int offset, int len){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i ++){
			sb.append(Integer.toHexString((b[offset+i] & 0x000000f0) >> 4));
			sb.append(Integer.toHexString(b[offset+i] & 0x0000000f));
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * write an integer value into the byte array, little endian
	 * @param buf target array
	 * @param value value to write
	 * @param offset byte offset
	 * @param len number of bytes to write
	 */
	public static void setValue(byte[] buf,int value, int offset, int len){
		for (int i = 0; i < len; i ++){
			buf[offset+i] = (byte)(value & 0x000000FF);
			// The shift keeps the sign, so a negative value fills the bytes past its width with
			// 0xFF and a positive one fills them with 0.
			value = value >> 8;
		}
	}	
	/**
	 * write a long value into the byte array, little endian
	 * @param buf target array
	 * @param value value to write
	 * @param offset byte offset
	 * @param len number of bytes to write
	 */
	public static void setValue(byte[] buf,long value, int offset, int len){
		for (int i = 0; i < len; i ++){
			buf[offset+i] = (byte)(value & 0x00000000000000FF);
			value = value >> 8;
		}
	}
	
	/**
	 * dump bytes array to the writer as hex, in array order
	 * @param b
	 * @param out
	 */
	public static void printToFile(byte[] b, PrintWriter out){
		StringBuffer sb = new StringBuffer();
		// Each byte is appended low nibble then high nibble, walking backwards, so the final
		// reverse gives array order with high nibble first: {0x1A,0x2B} builds "b2a1", which
		// becomes "1A2B".
		for (int i = b.length-1; i >=0; i--){
			sb.append(Integer.toHexString(b[i] & 0x0000000f));
			sb.append(Integer.toHexString((b[i] & 0x000000f0) >> 4));
		}
		sb.reverse();
		out.println(sb.toString().toUpperCase());
		out.flush();
	}
	
	/**
	 * log bytes as hex at debug level, in array order
	 * @param b
	 */
	public static void printHexBytes(byte[] b){
		StringBuffer sb = new StringBuffer();
		for (int i = b.length-1; i >=0; i--){
			sb.append(Integer.toHexString(b[i] & 0x0000000f));
			sb.append(Integer.toHexString((b[i] & 0x000000f0) >> 4));
		}
		sb.reverse();
		log.debug(sb.toString().toUpperCase());
	}
	
	/**
	 * log bytes as hex at debug level, in array order, after a description
	 * @param b
	 * @param description
	 */
	public static void printHexBytes(byte[] b, String description){
		StringBuffer sb = new StringBuffer();
		for (int i = b.length-1; i >=0; i--){
			sb.append(Integer.toHexString(b[i] & 0x0000000f));
			sb.append(Integer.toHexString((b[i] & 0x000000f0) >> 4));
		}
		sb.reverse();
		log.debug(description + " "+sb.toString().toUpperCase());
	}
	
	/**
	 * log the first length bytes as hex at debug level, in array order
	 * @param b
	 * @param length
	 */
	public static void printHexBytes(byte[] b, int length){
		StringBuffer sb = new StringBuffer();
		// A length greater than b.length throws.
		for (int i = length-1; i >=0; i--){
			sb.append(Integer.toHexString(b[i] & 0x0000000f));
			sb.append(Integer.toHexString((b[i] & 0x000000f0) >> 4));
		}
		sb.reverse();
		log.debug(sb.toString().toUpperCase());
	}
	
	
	/**
	 * reverse the seq of a byte[]
	 * 
	 * @param source
	 * @return a new reversed array
	 */
	public static byte[] reverse(byte[] source){
		byte[] rc = new byte[source.length];
		for (int i = 0; i < rc.length; i ++){
			rc[i] = source[rc.length-i-1];
		}
		return rc;
	}
}
