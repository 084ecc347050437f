/*
 * Integer raw-class codes, inherited as constants by implementers such as ObviviaPrimaryEntity.
 */
package com.obvivia.design;

public interface ObviviaRawClass  {
  public int POINTER    = 1;
  public int TEXT       = 4;
  public int MULTIMEDIA = 5;
}
