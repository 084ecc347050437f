package com.obvivia.utilities;

import com.obvivia.database.DataService;

/**
 * Measures the time elapsed since construction and reports it on finish.
 */
public class ElapsedTimer {

	/**
	 * Set once at construction, so every Finish call reports the time since then, not since the
	 * previous Finish.
	 */
	long startTime;
	private DataService dataService;

    /**
     * Instantiates a new elapsed timer.
     */
    public ElapsedTimer() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Instantiates a new elapsed timer.
     *
     * @param _dataAPI the data service used for debug output
     */
    public ElapsedTimer(DataService _dataAPI) {
        dataService = _dataAPI;
        startTime = System.currentTimeMillis();
    }

    /**
     * Output is the message, a space, and the elapsed milliseconds, e.g. "load 42".
     */
    public void Finish(String message) {
        long endTime = System.currentTimeMillis();

        // Output goes to the data service when one was given, otherwise to standard output.
        if (dataService != null) {
            dataService.debugOut(message + " " + (endTime - startTime));
        } else {
            System.out.println(message +  " " + (endTime - startTime));
        }
    }

}
