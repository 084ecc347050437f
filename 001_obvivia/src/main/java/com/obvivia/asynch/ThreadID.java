package com.obvivia.asynch;

import com.obvivia.processing.options.BaseOption;

public class ThreadID
  extends BaseOption
{
  /**
   * Fields have package access, for use within com.obvivia.asynch.
   */
  Thread thread;
  Double id;
  String previousCheckoutUser;
}
