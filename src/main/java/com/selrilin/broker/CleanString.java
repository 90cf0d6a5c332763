/*
 * Escapes text for markup: getClearString turns the five markup characters into entities found
 * through getCharIndex, keeps characters listed in valChars and writes a space for any other.
 */
package com.selrilin.broker;

public class CleanString {
	
	private static String valChars = "abcdefghijklmnopqrstuvwxyz\ufffdABCDEFGHIJKLMNOPQRSTUVWXYZ\ufffd" +
			"0123456789 !#$%/()=\ufffd?*+-[]_,;.:";
	private static String [] replaceStrings = {"&", "&amp;", "\"", "&quot;", "\'",
									"&#039;", "<", "&lt;", ">", "&gt;"};
	private static int repLen = replaceStrings.length;

	public static String getClearString(String inString){
		char[] inChars = inString.toCharArray();
		StringBuffer outsb = new StringBuffer();
		int idx, inLen = inChars.length;
		for(int i=0; i<inLen; i++){
			idx = getCharIndex(inChars[i]);
			// idx is always an even slot, because every odd-slot entity starts with '&', which
			// slot 0 matches first; so idx+1 is its entity, e.g. '<' matches slot 6 and appends
			// "&lt;".
			if(idx >-1)
				outsb.append(replaceStrings[idx+1]);
			else{
				if(valChars.indexOf(inChars[i]) > -1)
					outsb.append(inChars[i]);
				else
					outsb.append(" ");
			}
		}
		return outsb.toString();
	}
	
	private static int getCharIndex(char c){
		int rtn = -1;
		for(int i=0; i<repLen; i++){
			if(replaceStrings[i].charAt(0) == c){
				rtn = i;
				break;
			}
		}
		return rtn;
	}
	
	
}
