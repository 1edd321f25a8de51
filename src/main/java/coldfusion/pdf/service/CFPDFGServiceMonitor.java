/*
 * Watches one service process with two threads started in the constructor. One thread waits for
 * the process to exit. On a nonzero exit outside shutdown it marks the service DIRTY, drops it
 * from the pool and starts a replacement if the pool is below its maximum. The other thread polls
 * every 10 seconds and stops an idle service when the pool is above its minimum or when the
 * service has passed its conversion limit. The threads share two volatile flags: shutdown, which
 * can be set by the manager, and crashed, which the crash thread sets. Either flag ends the
 * polling loop.
 */
package coldfusion.pdf.service;

import java.util.logging.Level;

final class CFPDFGServiceMonitor {
	
	
	private CFPDFGService pdfgService;
	private CFPDFGServiceCrashMonitor crashMonitor;
	private ProcessMonitor monitor;
	/**
	 * Volatile because the manager's shutdown and shutdownService set it on other threads while
	 * both monitor threads read it.
	 */
	private volatile boolean shutdown = false;
	private volatile boolean crashed = false;
	
	/**
	 * This method creates monitors to check for crashes, timeout and idle
	 * @param service
	 * @param idleTimeout
	 */
	public CFPDFGServiceMonitor(CFPDFGService service, int idleTimeout) {
		pdfgService = service;
		crashMonitor = new CFPDFGServiceCrashMonitor();
		monitor = new ProcessMonitor(idleTimeout);
		// Monitoring starts as soon as the monitor is constructed; there is no separate start
		// call.
		crashMonitor.start();
		monitor.start();
	}
	
	
	public void setShutdownMonitor() {
		this.shutdown = true;
	}
	
	/* This thread waits for the service process to exit and if it crashed then 
	 * removes the service from the service pool and starts a new one.
	 */
	private class CFPDFGServiceCrashMonitor extends Thread {
		
		public void run() {
			Process pdfgProcess = pdfgService.getServiceInstanceProcess();
			// If the wait is interrupted the status stays -1, and the check below treats that as a
			// nonzero exit.
			int status = -1;
			try {
				status = pdfgProcess.waitFor();
			} catch(InterruptedException e) {
				
			}
			// An exit status of 0, or any exit after shutdown was set, is left alone; the
			// conversion-limit path relies on this to restart the service itself.
			if(status != 0 && !shutdown) {
				crashed = true;
				if(pdfgService.isTimeoutError()) {
					CFPDFGLoggingService.log(Level.SEVERE, "Service running at port "+pdfgService.getPort()+" is timed out during conversion. Service will be restarted.");
				} else {
					CFPDFGLoggingService.log(Level.SEVERE, "Service is crashed running at port "+pdfgService.getPort());
					generateRequestDump();
				}
				synchronized(pdfgService) {
					pdfgService.setPdfgServiceState(CFPDFGService.DIRTY);
				}
				// Removal comes first so the pool size drops and canCreateNewService sees room for
				// the replacement.
				removeFromServicePool();
       			reinitializeService();
			}
		}
	}
	
	/* 
	 * This thread wakes up periodically (interval of 10 seconds) and does 
	 * check on service. 
	 * 1. if service is in idle state and timed out it shuts down.
	 * 2. If service reached maximum PDF conversion limit then it controlled shutdown.
	 */
	
	private class ProcessMonitor extends Thread {
		
		private static final long TIMEOUT = 10000;
		private int idleTimeout;

		public ProcessMonitor(int timeout) {
			idleTimeout = timeout;
		}
		
		public void run() {
		   // The checks short-circuit, so in a poll where the idle check recycles the service, the
		   // conversion limit is not checked.
		   while(!shutdown && !crashed && !isTimedout() && !reachedConversionLimit()) {
				try {
					Thread.sleep(TIMEOUT);
				} catch (InterruptedException e) {
				}
			}
		}
		
		private boolean canRecycleService() {
			// All three conditions must hold. If the pool is at its minimum, the counter keeps
			// growing and the service stays.
			if(pdfgService.getIdleTimeCounter() > idleTimeout &&
					pdfgService.getPdfgServiceState() == CFPDFGService.IDLE &&
					CFPDFGServicePool.getServicePoolInstance().canRemoveService()) {
				return true;
			} 
			return false;
		}
		
		private boolean isTimedout() {
			if (pdfgService.getPdfgServiceState() == CFPDFGService.IDLE) {
				// The counter grows only while the service is IDLE. With the default 600000 ms, it
				// reaches 610000 on the 62nd idle poll, about ten minutes in, and that poll
				// recycles the service.
				int idleTime = pdfgService.getIdleTimeCounter();
				idleTime += TIMEOUT;
				if (canRecycleService()) {
					removeFromServicePool();
					shutdownService();
					CFPDFGLoggingService.log(Level.INFO, "PDFG Service running at port "	+ pdfgService.getPort() + " is recycled due to idletimeout.");
					return true;
				} else
					pdfgService.setIdleTimeCounter(idleTime);
			} else
				pdfgService.setIdleTimeCounter(0);
			return false;
		}
		
		private boolean reachedConversionLimit() {
			int maxConv = pdfgService.getSrvMgrSettings().getMaxPDFConversionForService();
			// The check uses a strict greater-than, so with the default 1000 the restart happens
			// once the count reaches 1001 and the service is idle.
			if(pdfgService.getConversionCount() > maxConv 
					&& pdfgService.getPdfgServiceState() == CFPDFGService.IDLE) {
				CFPDFGLoggingService.log(Level.INFO, "Service reached max conversion limit running at port:"+pdfgService.getPort());
				removeFromServicePool();
				pdfgService.sendTerminateRequest(CFPDFGUtils.buildTerminateRequest());
				pdfgService.clearConversionCount();
				int status = -1;
				try {
					status = pdfgService.getServiceInstanceProcess().waitFor();
				} catch (InterruptedException e) {
					return false;
				}
				// On a nonzero exit this returns false; the crash thread sees the same exit with
				// shutdown unset and handles the restart.
				if(status == 0) {
					reinitializeService();
					return true;
				}		
			}
			return false;
		}	
		
	}
	
	private void shutdownService() {
		pdfgService.sendTerminateRequest(CFPDFGUtils.buildTerminateRequest());
		try {
			// Setting the flag before waiting makes the crash thread ignore this exit and ends the
			// polling loop.
			shutdown = true;
			if (pdfgService.getServiceInstanceProcess().waitFor() != 0) 
				CFPDFGLoggingService.log(Level.WARNING, "Failed to shutdown PDFg service at port " + pdfgService.getPort());
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Builds a new service rather than reusing this one, and only while the pool is below
	 * maxService.
	 */
	private void reinitializeService() {
		CFPDFGServicePool servicePool = CFPDFGServicePool.getServicePoolInstance();
		try {
			synchronized (servicePool) {
				// The size check and the add happen under the pool lock, so other code that locks
				// the pool cannot change its size in between.
				if (servicePool.canCreateNewService()) {
					CFPDFGService srv = servicePool.createPDFgService();
					srv.launch();
					String initRequest = CFPDFGUtils.buildInitPDFServiceRequest(pdfgService.getSrvMgrSettings());
					srv.initializeService(initRequest);
					srv.setPdfgServiceState(CFPDFGService.IDLE);
					servicePool.getPDFGServicePool().add(srv);
					servicePool.getIdleServicePool().add(srv);
				}
			}
		} catch (PDFConversionException e) {
			CFPDFGLoggingService.log(Level.SEVERE,"Failed to re-initialize PDFg service. Reason: "+e.getDescription());
		}
	}
	
	private void removeFromServicePool() {
		CFPDFGServicePool servicePool = CFPDFGServicePool.getServicePoolInstance();
		synchronized(servicePool) {
		  servicePool.getPDFGServicePool().remove(pdfgService);
		  servicePool.getIdleServicePool().remove(pdfgService);
		}
	}
	
	private void generateRequestDump() {
		// Writes a dump only when a conversion was in progress and a dump file name comes back.
		if(pdfgService.getCurrentConversionData() == null)
			return;
		String fileName = CFPDFGLoggingService.generateRequestDumpFile(pdfgService.getCurrentConversionData());
		if( fileName == null)
			return;
		String crashDumpInfo = "\n PDFg Service is crashed."+
                				"Check the crash log "+fileName +" for more details. \n";
		CFPDFGLoggingService.log(Level.SEVERE,crashDumpInfo);
	}
	
}
