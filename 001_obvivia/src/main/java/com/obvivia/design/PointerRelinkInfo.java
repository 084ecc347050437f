/*
 * Holds a raw id together with an old and a new pointee entity id; all three are nullable Double
 * values that start null and change only through their setters.
 */
package com.obvivia.design;

public class PointerRelinkInfo
{
	private Double newPointeeEntityId;
	private Double rawId;
	private Double oldPointeeEntityId;

	public Double getNewPointeeEntityId()
	{
		return newPointeeEntityId;
	}
	public void setNewPointeeEntityId(Double newPointeeEntityId)
	{
		this.newPointeeEntityId = newPointeeEntityId;
	}
	public Double getRawId()
	{
		return rawId;
	}
	public void setRawId(Double rawId)
	{
		this.rawId = rawId;
	}
	public Double getOldPointeeEntityId()
	{
		return oldPointeeEntityId;
	}
	public void setOldPointeeEntityId(Double oldPointeeEntityId)
	{
		this.oldPointeeEntityId = oldPointeeEntityId;
	}
}
