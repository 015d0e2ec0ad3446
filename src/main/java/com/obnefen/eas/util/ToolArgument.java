package com.obnefen.eas.util;

/**
 * A tool argument - an argument a command line
 * tool takes that is NOT an -option
 */
public class ToolArgument {

   protected String name;

   public ToolArgument( String name ){
      this.name = name;
   }

   public String getName(){
      return name;
   }

    
}
