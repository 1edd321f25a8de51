/*
 * Runs a pool of external PDF conversion service processes for subclasses that supply the
 * executable path, the log path and convertToPDF. initPDFServiceManager checks the settings,
 * optionally starts logging, then builds the shared pool, which launches the processes. It sends
 * each process one init request and, only if every process initialized, creates the waiting queue
 * and starts the conversion executor thread. doConvert sends one request to a service taken from
 * the pool and puts that service back in the idle queue when it is still pooled. shutdown flags
 * the monitors and the executor, and the session-id and token methods hand off to
 * CFPDFgCryptoHelper.
 */
package coldfusion.pdf.service;

import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public abstract class CFPDFGServiceManager {

	protected CFPDFGServiceManagerSettings serviceMgrSettings = CFPDFGServiceManagerSettings.getServiceMgrSettings();
	
	protected CFPDFGServicePool servicePool;
	
	protected CFPDFGConversionExecutor conversionExecutor;
	
	protected abstract String getServiceExecPath();
	
	protected abstract String getLogFilePath();
	
	/**
	 * Returns false if any service did not reach INITIALIZE_SUCCEED during initialization; a 408
	 * from any service aborts startup with an exception instead.
	 */
	public boolean initPDFServiceManager() throws PDFConversionException {
		// Validation runs first, so a bad setting throws before logging is set up or any process
		// is launched.
		validateServiceMgrSettings();
		boolean isServiceInitSuccess = true;
		if(serviceMgrSettings.isLoggingEnabled()) {
			try {
				CFPDFGLoggingService.setup(getLogFilePath());
				CFPDFGLoggingService.log(Level.INFO,"Initializing the Logging service is successful");
			} catch (IOException e) {
				CFPDFGLoggingService.log(Level.SEVERE,"Initializing the Logging service is failed "+ Arrays.toString(e.getStackTrace()));
			}
		}
		// The pool is a singleton, so processes are created and launched only on the first call;
		// later calls get the existing pool and this manager is not stored again.
		servicePool = CFPDFGServicePool.getServicePoolInstance(this);
		String initRequestData = CFPDFGUtils.buildInitPDFServiceRequest(serviceMgrSettings);
	    Iterator<CFPDFGService> it = servicePool.getPDFGServicePool().iterator();	
		while(it.hasNext()) {
		  CFPDFGService srv  = it.next();
		  try {
		     srv.initializeService(initRequestData);
		     // A failed service only makes the result false; the loop still sends the init request
		     // to the remaining services.
		     if(srv.getPdfgServiceState() != CFPDFGService.INITIALIZE_SUCCEED)
			    isServiceInitSuccess = false;
			   else
			   	srv.setPdfgServiceState(CFPDFGService.IDLE);
		  } catch(PDFConversionException convEx) {
			  isServiceInitSuccess = false;
			  if(convEx.getErrorCode() == HttpServletResponse.SC_REQUEST_TIMEOUT) {
				  // Initialization timed out; no need to check further
			      // Services after the one that timed out are never sent the init request.
			      throw new PDFConversionException(convEx.getErrorCode(), convEx.getDescription());
			  }
		  }
	   }
		// With minService 0 the pool is empty, the loop never runs, and startup still counts as a
		// success.
		if(isServiceInitSuccess) {
			int waitingQSize = serviceMgrSettings.getWaitingQSize();
			CFPDFgWaitingQManager waitingQManager = CFPDFgWaitingQManager.getWaitingQInstance(waitingQSize);
			waitingQManager.setServiceMgr(this);
			conversionExecutor = CFPDFGConversionExecutor.getConversionExecutorInstance();
			new Thread(conversionExecutor).start();
		}		
		return isServiceInitSuccess;		
	}
	
	private void validateServiceMgrSettings() throws PDFConversionException  {
		if(serviceMgrSettings.getMinPDFGService() < 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid minimum service setting. minService setting should not be less than 0");
		
		if(serviceMgrSettings.getMaxPDFGService() <= 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid maximum service setting. maxService setting should not be equal or less than 0");
		
		if(serviceMgrSettings.getMinPDFGService() > serviceMgrSettings.getMaxPDFGService())
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid minimum and maximum service setting. maxService setting should not be less than minService");
		
		// The start port must be strictly below the end port, so 1600 to 1600 is rejected.
		if(serviceMgrSettings.getStartScanPort() >= serviceMgrSettings.getEndScanPort())
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid port range");
		
		if(serviceMgrSettings.getIdlePDFGServiceTimeout() < 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid idle service timeout.idleServiceTimeout should not be less than 0");
		
		if(serviceMgrSettings.getMaxPDFConversionForService() <= 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid max PDF conversion count..maxPDFConversionCount should not be less than or equals to 0");
		
		// getTimeout is already in milliseconds, so setTimeout(0) stores 0 and is rejected here.
		if(serviceMgrSettings.getTimeout() <= 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "WaitingQTimeout should not be less than or equals to 0");
		
		if(serviceMgrSettings.getWaitingQSize() < 0)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid waitingQ size setting. waitingqSize setting should not be less than 0");
		
	}
	
	public abstract boolean convertToPDF(String pdfSettingsData, HttpServletResponse response, CFPDFGService service, long timeout) throws PDFConversionException;
	
	/**
	 * Returns false for a null service or when sendConversionRequest returns false; in both cases
	 * the service is not put back in the idle queue.
	 */
	protected boolean doConvert(String pdfSettingsData, CFPDFGService service, long timeout) throws PDFConversionException {
		if(service == null)
			return false;
		try {
			// Clears the idle time so time spent idle before this request does not count toward
			// recycling.
			service.setIdleTimeCounter(0);
			if(!service.sendConversionRequest(pdfSettingsData, timeout)) {
				return false;
			}
			// Locks the pool just as the monitor's removeFromServicePool does; the contains check
			// keeps a service that a monitor dropped during the conversion from reentering the
			// idle queue.
			synchronized(servicePool) {
				if(servicePool.getPDFGServicePool().contains(service)) {
					service.setIdleTimeCounter(0);
					service.setPdfgServiceState(CFPDFGService.IDLE);
					servicePool.getIdleServicePool().add(service);
				}
			}
			return true;
		}catch(PDFConversionException convEx) {
			CFPDFGLoggingService.log(Level.SEVERE,"Error occurred during PDF conversion for request :"+ CFPDFGLoggingService.getURLFromRequestData(pdfSettingsData)+
					"Reason: "+convEx.getDescription());
			synchronized(servicePool) {
				// After a conversion timeout or a connection failure the service stays out of the
				// idle queue; after any other error it is made IDLE again. The exception is
				// rethrown in every case.
				if(!convEx.getDescription().equals("CONVERSION_TIMEOUT") 
						&& !convEx.getDescription().equals("FAILED_CONNECTING_SERVICE")
						&& servicePool.getPDFGServicePool().contains(service)) {
						service.setIdleTimeCounter(0);
						service.setPdfgServiceState(CFPDFGService.IDLE);
						servicePool.getIdleServicePool().add(service);
				}
			}
			throw convEx;
		}
	}
	
	public CFPDFGServiceManagerSettings getServiceMgrSettings() {
		return serviceMgrSettings;
	}
	
	public void shutdown() {
		// No pool is made when the start failed before it.
		if(servicePool != null) {
			for(int i =0; i< servicePool.getPDFGServicePool().size(); i++) {
				CFPDFGService srv = servicePool.getPDFGServicePool().get(i);
				// Setting the flag first stops the crash monitor from restarting the process when it
				// exits; a service that failed initialization has no monitor.
				if(srv.getServiceMonitor() != null)
					srv.getServiceMonitor().setShutdownMonitor();
				// Taking the service out of the idle queue means isServiceAvailable no longer
				// counts it.
				servicePool.getIdleServicePool().remove(srv);
			}
		}
		CFPDFGLoggingService.close();
		// No executor is made when the start failed.
		if(conversionExecutor != null)
			conversionExecutor.setShutdown(true);
	}
	
	public byte[] generateSessionId(String serverId, String publicKey) throws PDFgCryptoException
	{
		// The handler must be set up with the public key before a session id can be generated.
		CFPDFgCryptoHelper.initCrypthandler(publicKey);
		return CFPDFgCryptoHelper.generateSessionId(serverId);
	}
	
	public void unregisterAuthToken(String serverId) {
		 CFPDFgCryptoHelper.removeSessionId(serverId); 
	}
	
	 public boolean validateAuthToken(String serverId, String authToken) throws PDFConversionException {
		 // Returns true whenever authenticateToken returns normally, so a rejected token can only
		 // show up as an exception.
		 CFPDFgCryptoHelper.authenticateToken(serverId, authToken);
		 CFPDFGLoggingService.log(Level.INFO,"Authentication successful");
	     return true;
	  }	
}
