package com.cyrelix.nea.core.control.event;

/**
 * for showing progress into client side, an example is web process for show process bar.
 */
public interface ProgressListener {

	/**
	 * return length of  [0.00,1.00]
	 * @return
	 */
	double getStepLength();
	/**
	 * when client call this server side method, who implemented ProgressListener will get informed for process each client event.
	 * 
	 */
	public void onProgress(double total);
	
}
