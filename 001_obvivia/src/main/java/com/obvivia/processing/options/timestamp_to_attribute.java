package com.obvivia.processing.options;

import com.obvivia.exceptions.ObviviaOptionNotFoundException;
import com.obvivia.processing.ProcessingOptionData;

import java.text.SimpleDateFormat;
import java.util.Date;

public class timestamp_to_attribute extends BaseOption
{
	//This option sets the current date and time as the text
	public void fireProcessingOption(ProcessingOptionData _data)
		throws ObviviaOptionNotFoundException
	{
		 //check supported events
		CheckOptionEventSupport(getClass().toString(), "extract_attribute", _data);
		//check for params
		CheckOptionParameters(getClass().toString(), _data, TEXT);

		//create a SimpleDateFormat object
		SimpleDateFormat simpleDateFormat =
		  new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");

		//format the current date
		String rightNow  = simpleDateFormat.format(new Date());

		_data.setText(rightNow);
	}


}
