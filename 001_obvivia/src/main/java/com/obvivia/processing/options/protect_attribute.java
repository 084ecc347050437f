/*
 * Adds no members beyond a no-argument constructor; all behaviour comes from BaseOption.
 */
package com.obvivia.processing.options;

public class protect_attribute extends BaseOption
{
  public protect_attribute() 
  {
  }
  
}
