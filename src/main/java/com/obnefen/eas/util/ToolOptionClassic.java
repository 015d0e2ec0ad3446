package com.obnefen.eas.util;

import com.obnefen.util.LongOpt;

/*
 * Same as LongOpt, but with few added properties to have extended help info for Option.
 */
public class ToolOptionClassic extends LongOpt {
	
	String synopsis;
	String shortHelp;
	String longHelp;
    
      public ToolOptionClassic(String name, int has_arg, StringBuffer flag, int val, String synopsis, String shortHelp, String longHelp) {
        super(name, has_arg, flag, val);
        this.synopsis = synopsis;
        this.shortHelp = shortHelp;
        this.longHelp = longHelp;
      }
      
      
      public String getSynopsis() {
        return synopsis;
      }


      public String getShortHelp() {
        return shortHelp;
      }


      public String getLongHelp() {
        return longHelp;
      }

}
