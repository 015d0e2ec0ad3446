/*
 * Holds a STRING-kind value, prints it between double quotes, and turns a single-quoted literal
 * back into its plain text.
 */
package com.obnefen.eas.jms;

final
class StringValue
	extends Value
{
	final String value;

    /**
     * Returns the String by surrounding it with quotes
     */
    public String toString(){
	return new StringBuffer("\"").append(value).append("\"").toString();
    }


	StringValue( String value )
	{
		super( STRING );
		this.value = value;
	}

	boolean isEqual( Value other )
	{
		return value.equals( ( (StringValue) other ).value );
	}

	/**
	 * Drops the first and last chars and turns each doubled single quote into one, so 'it''s'
	 * gives it's; under two chars gives empty.
	 */
	static String decodeString(String val){
		int len = val.length();
		StringBuffer buf = new StringBuffer();
		for(int i=1; i<len-1; i++){
		    char c = val.charAt(i);
		    if(c=='\'' && val.charAt(i+1)=='\''){
			i++;
		    }
		    buf.append(c);
		}
		String res = buf.toString();
		
		return res;
	}
}
