/*
 * Holds four strings and a boolean as a plain value object with setters and getters but no logic;
 * BaseOption's WRAPPER flag checks only that a WrapperData is present, never its fields.
 */
package com.obvivia.processing;

public class WrapperData
{
	private String beforeText = null;
    private String afterText = null;
    /**
     * Defaults to true, but the only constructor always overwrites it with its last argument.
     */
    private boolean isBeforeTag = true;
    private String attributeText = null;
    private String tagText = null;

    /**
     * Arguments run before, after, attribute, tag, then the flag, so tag text comes fourth; any
     * string may be null, since none is checked.
     */
    public WrapperData(String _beforeText, String _afterText, String _attributeText, String _tag, boolean _isBeforeTag)
    {
        this.setBeforeText(_beforeText);
        this.setAfterText(_afterText);
        this.setAttributeText(_attributeText);
        this.setIsBeforeTag(_isBeforeTag);
        this.setTagText(_tag);
    }
    public void setBeforeText(String _text)
    {
        this.beforeText = _text;
    }
    public void setTagText(String _text)
    {
        this.tagText = _text;
    }
    public void setAfterText(String _text)
    {
        this.afterText = _text;
    }
    public void setIsBeforeTag(boolean _is)
    {
        this.isBeforeTag = _is;
    }
    public void setAttributeText(String _text)
    {
        this.attributeText = _text;
    }

    public String getBeforeText()
    {
		return this.beforeText;
	 }
    public String getAfterText()
    {
		return this.afterText;
	 }
    public boolean getIsBeforeTag()
    {
		return this.isBeforeTag;
	 }
    public String getAttributeText()
    {
		return this.attributeText;
	 }
    public String getTagText()
    {
		return this.tagText;
	 }


}
