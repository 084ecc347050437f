package com.obvivia.processing.options;

/**
 *  OBVIVIA tag display option.
 *  Does not do anything.  Prevents processing information from showing up in the navigator.
 *  This is not a processing option and will not be directly fired.
 */
public class no_display extends BaseOption
{
}
