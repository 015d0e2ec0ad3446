/*
 * Gives the inherited factory logic its log4j category by overriding log() to return one static
 * category named after this class.
 */
package com.obnefen.eas.naming.protocol.ior;

import com.obnefen.eas.naming.AbstractCorbaURLContextFactory;

import org.apache.log4j.Category;

/**
 * It implements the abstract method <code>log()</code>.
 */
public class iorURLContextFactory extends AbstractCorbaURLContextFactory {
   private static final Category log = Category.getInstance(iorURLContextFactory.class);
   
   protected Category log() {
      return log;
   }
}
