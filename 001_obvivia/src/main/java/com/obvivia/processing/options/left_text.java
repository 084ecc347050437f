/*
 * Declares an option that adds no behaviour beyond what BaseOption provides.
 */
package com.obvivia.processing.options;

public class left_text extends BaseOption
{

    public left_text() {}
}
