package com.obnefen.eas.util;

import com.obnefen.util.LongOpt;

/*
 * same as LongOpt, but with few added properties to have extended help info for Option
 */
 public class ToolOption extends LongOpt{

    
    String paramDescription;
    String defaultValue;
   
      public ToolOption(String name, int has_arg, int val, String paramDescription, String defaultValue) {
        super(name, has_arg, null, val);
        this.paramDescription = paramDescription;
        this.defaultValue = defaultValue;
      }

      public boolean isParamRequired(){
        // 1: required argument
        if (this.getHasArg() == 1){
            return true;
        }
        return false;
      }

      public boolean isParamOptional(){
        // 2: optional argument
        if (this.getHasArg() == 2){
            return true;
        }
        return false;
      }

      public String getDefaultValue(){
        return this.defaultValue;
      }

      public String getParamDescription(){
        return this.paramDescription;
      }


}
