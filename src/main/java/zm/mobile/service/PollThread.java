/*
 * Calls ZMobileService.connectNet about every half hour until destroy clears the run flag.
 */
package zm.mobile.service;

import zm.mobile.util.Logger;

class PollThread extends Thread {
	
	private final ZMobileService service;
	
	/**
	 * Volatile because destroy is called from another thread while run reads it.
	 */
	private volatile boolean isRun = true;

	public PollThread(ZMobileService service) {
		super();
		this.service = service;
	}

	public void destroy() {
		isRun = false;
	}

	@Override
	public void run() {
		while (isRun) {				
			service.connectNet();
			try {
				// The flag is checked only after the sleep, so a stop can take up to 30 minutes;
				// an interrupt is logged and the loop continues.
				sleep(1800000);
			} catch (InterruptedException e) {
				Logger.e("ZMobileService", e);
			} // .5 hour
		}
	}
}
