package tr.lormelix.smartcard.akis;

import java.io.UnsupportedEncodingException;

/* Converts to string to hex value depends on ISO or Ascii standarts 
 */
public class Conversions { 

	/*Converts Char[] to Hex String*/
	public static String hexBytetoHexString(byte[] hex){
		String str = "";
		if(hex == null) return str;
		for (int i = 0; i < hex.length; i++) {
			int ipart = Integer.valueOf(Byte.toString(hex[i]));
			String part = Integer.toHexString(ipart);
			
			if (part.length() == 1){
				str = str.concat("0");
				str = str.concat(part);
			}
			else if (part.length() > 2){
				part = part.substring(6, 8);
				str = str.concat(part);
			}
			else 
				str = str.concat(part);
		}
		return str;
	} 
	/*Converts Char to Hex String*/
	public static String hexBytetoHexString(byte hex){
		String str = "";
		int ipart = 		Integer.valueOf(Byte.toString(hex));
		String part = Integer.toHexString(ipart);
		
		if (part.length() == 1){
			str = str.concat("0");
			str = str.concat(part);
		}
		else if (part.length() > 2){
			part = part.substring(6, 8);
			str = str.concat(part);
		}
		else 
			str = str.concat(part);
		
		return str;
	} 
		
		
	/*Converts Char[] to Printable String. if end of string symbol is true stops at 0xFF char*/
	public static String hexBytetoPrintableString(byte[] hex,boolean setText){
		String str = "";
		String part;
		if(hex.length < 0) return null;
		for (int i = 0; i < hex.length; i++) {
			if(hex[i] == (byte)0xFF && setText == true) return str;
			
			if(hex[i] > 31 && hex[i] < 127)
			{	Character ch = new Character((char)hex[i]);
				part = ch.toString();
			}
			else	part = ".";
			
			str = str.concat(part);
		}
		return str;
	}
	
	/*Converts Char[] to Ascii String, one char per byte*/
	public static String hexBytetoAsciiString(byte[] hex,boolean setText){
		String str = "";
		String part;
		if(hex.length < 0) return null;
		for (int i = 0; i < hex.length; i++) {
			Character ch = new Character((char)hex[i]);
			part = ch.toString();
			
			str = str.concat(part);
		}
		return str;
	} 
	/*Returns Char[] from hex String*/
	public static byte[] hexStringtohexByte(String str) throws UnsupportedEncodingException{
		 byte[] b = new byte[str.length() / 2];

		 for (int i = 0; i < b.length; i++) {
		        int index = i * 2;
		        int v = Integer.parseInt(str.substring(index, index + 2), 16);
		        
		       b[i] = (byte) v;
	     } 
		
		return b;
	}
	
	//for V10 PIN
	public static String asciiStrtoHexStr_v10PIN(String str){
		byte[] byt = new byte[str.length()];
		byt[0] = Byte.parseByte("01", 16);
		for(int i = 0; i < str.length(); i++){
	 	   byt[i] = (byte)(str.charAt(i)- 48);
	 	   
		}
		return hexBytetoAsciiString(byt, false);
		
	}
	
	
	
	/*Returns String from hex String*/
	public static String hexStringtoAsciiString(String str){
		if( str == "") return "";
		byte[] byt = new byte[str.length()/2]; 
		String strpart;
		for(int i = 0; i < str.length()/2; i++){
			strpart = str.substring(i*2,(i*2) + 2);
			byt[i] = (byte)Integer.parseInt(strpart, 16);
		}
		return hexBytetoPrintableString(byt, false);
		
	}
	
	/*Returns hex String from ascii String*/
	public static String asciiStringtoHexString(String str){
		if( "".equals(str)) return "";
		
		byte[] byt = new byte[str.length()]; 
		byt[0] = Byte.parseByte("01", 16);
		 
		for(int i = 0; i < str.length(); i++){
			byt[i] = (byte)str.charAt(i);
		}
		return hexBytetoHexString(byt);
	}
	
	
	
	/*
	 * Returns pure data as hex string. For an INTEGER (0x02) element the tag and length bytes are stripped.
	 */   
	public static String asn1encoder(byte[] tlv) {
		if (tlv == null) return null;
		
		if (tlv[0] != 0x02) { 
			
			return hexBytetoHexString(tlv);
		
		}else if (tlv[0] == 0x02) //Integer 
		{
					// the tag and a short length byte, or 0x81 / 0x82 and one or two length bytes
					int header = 2 + ((tlv[1] & 0x80) != 0 ? tlv[1] & 0x7F : 0);
					byte[] value = new byte[tlv.length - header];
					System.arraycopy(tlv, header, value, 0, tlv.length - header);
				    return hexBytetoHexString(value);
		} 
		
		return null;
				
	} 

	/*
	 * ASN.1 BER Decoder
	 * Decodes the Wanted tag nested or not in any tlv sequence.  
	 * 
	 */              
	public static byte[] asn1BerTlvDecoder(byte[] TLV, byte wantedTag) {
		int flag = 0;
		int pointer = 0;
		byte tag;
		int MSB;
		int LSB;
		byte[] value = null;
		int length;
		
		while(flag == 0){
			tag = TLV[pointer];
			if(tag == wantedTag)
				flag = 1;
			
				
				if (TLV[pointer + 1] != (byte)0x81 && TLV[pointer + 1] != (byte)0x82)
				{
					length = TLV[pointer + 1];
					if (flag == 1)
					{
						value = new byte[length];
						System.arraycopy(TLV, pointer + 2, value, 0, length);
						return value;
					}
					pointer += 2;
				}
				else if (TLV[pointer + 1] == (byte)0x81)
				{
					length = TLV[pointer + 2] & 0xFF;
					if (flag == 1)
					{
						value = new byte[length];
						System.arraycopy(TLV, pointer + 3, value, 0, length);
						return value;
					}
					pointer += 3;
				}
				else if (TLV[pointer + 1] == (byte)0x82)
				{
					MSB = (TLV[pointer + 2] + 256) % 256;
					LSB = (TLV[pointer + 3] + 256) % 256;
					length = (MSB * 256) + LSB;
					if (flag == 1)
					{
						value = new byte[length];
						System.arraycopy(TLV, pointer + 4, value, 0, length);
						return value;
					}
					pointer += 4;
				}
		}
			
			return null;
	
	}
	
	
	//----------------------------------------------------------------------
	//padding functiones
	//----------------------------------------------------------------------
	
	public static String padLeft(String Input, char padChar, int len) {
		 
		String Output = "";
		int padLen = len - Input.length();
		if (padLen < 0) padLen = 0; //copy Input string
		for (int k = 0; k < padLen; k++) {
			Output += padChar;
		}
		Output += Input;
		return Output;
	}
	
	public static String padRight(String Input, char padChar, int len) {
		 
		String Output = "";
		Output += Input;
		int padLen = len - Input.length();
		if (padLen < 0) padLen = 0; //copy Input string
		for (int k = 0; k < padLen; k++) {
			Output += padChar;
		}
		return Output;
	}
		
	
	//--------------------------------------------------------------------------
	
	
	
}
