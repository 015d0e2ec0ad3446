/*
 * Three int codes, NONE, RECEIVE and LISTEN, naming a consumption mode.
 */
package com.obnefen.eas.jms;

public interface ConsumptionMode
{
  static final int NONE = 0;
  static final int RECEIVE = 1;
  static final int LISTEN = 2;
}
