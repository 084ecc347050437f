/*
 * Holds a file's bytes and its file name alongside whatever ObviviaIdentifier supplies; both
 * fields start null.
 */
package com.obvivia.design;

public class Attachment extends ObviviaIdentifier 
{
	private byte[] multimediaData = null;
	private String fileName;

	public byte[] getMultimediaData() {
		return multimediaData;
	}

	/**
	 * The array is stored by reference, so later changes to it show through getMultimediaData.
	 */
	public void setMultimediaData(byte[] data) {
		multimediaData = data;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String string) {
		fileName = string;
	}

}
