/*
 * Keeps the process-wide pool of services as two collections: a list of every service and a queue
 * of idle ones. The first getServicePoolInstance call with a manager creates minService services,
 * launches them and puts those that launched into both collections. The monitors and the manager
 * lock on the pool instance while they change these collections, and they use canCreateNewService
 * and canRemoveService to stay within the min and max settings.
 */
package coldfusion.pdf.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

class CFPDFGServicePool {
	
	private List<CFPDFGService> pdfgServicePool;
	private CFPDFGServiceManager pdfSrvMgr;
	private CFPDFGServiceManagerSettings serviceMgrSettings;
	
	/**
	 * Volatile so that other threads see the instance once it is assigned.
	 */
	private volatile static CFPDFGServicePool servicePoolInstance;
	private Queue<CFPDFGService> idleServiceQ;
	
	
	private CFPDFGServicePool(CFPDFGServiceManager srvManager) throws PDFConversionException {
		pdfSrvMgr = srvManager;
		serviceMgrSettings = srvManager.getServiceMgrSettings();
		createPDFgServicesPool();
	}
	
	/**
	 * The manager is used only when the pool is first built; later calls ignore it.
	 */
	static CFPDFGServicePool getServicePoolInstance(CFPDFGServiceManager srvManager) throws PDFConversionException {
		if (servicePoolInstance == null) {
			servicePoolInstance = new CFPDFGServicePool(srvManager);
		}
		return servicePoolInstance;
	}
	/**
	 * Returns null if the pool has not yet been built by the other overload.
	 */
	static CFPDFGServicePool getServicePoolInstance() {
		return servicePoolInstance;
	}
	
	CFPDFGService createPDFgService() {
		return new CFPDFGService(pdfSrvMgr.getServiceExecPath(), serviceMgrSettings); 
	}
	
	/**
	 * A service that fails to launch is dropped, so the pool can end up below the minimum or
	 * empty. NO_PORT_AVAILABLE aborts pool creation and stops the services launched so far.
	 */
	private void createPDFgServicesPool() throws PDFConversionException {
		ArrayList<CFPDFGService> services = new ArrayList<CFPDFGService>();
		// With minService 0 nothing is created and both collections end up empty.
		for(int i=0; i<serviceMgrSettings.getMinPDFGService(); i++) {
			CFPDFGService pdfService = createPDFgService();
			if(pdfService != null)	
				services.add(pdfService);
		}
		if(services.size() !=0) {
			Iterator<CFPDFGService> it = services.iterator();
			while(it.hasNext()) {
		         CFPDFGService pdfService = it.next();
		         try{
		            pdfService.launch();
		          } catch(PDFConversionException e) {
				   CFPDFGLoggingService.log(Level.SEVERE,e.getDescription());
				  // The iterator removes the failed service, so the loop below only shuts down the
				  // services still in the list.
				  it.remove();
				  if(e.getDescription().equals("NO_PORT_AVAILABLE")) {
					  for(CFPDFGService launched : services)
						  launched.shutdownService();
					  throw new PDFConversionException(e.getErrorCode(), e.getDescription());
				   }			  
		       }
			}
		}
		// Both collections start with the same launched services.
		pdfgServicePool = new CopyOnWriteArrayList<CFPDFGService>(services);
		idleServiceQ = new ConcurrentLinkedQueue<CFPDFGService>(services);
	}
	
	List<CFPDFGService> getPDFGServicePool() {
		return this.pdfgServicePool;
	}
	
	boolean isServiceAvailable() {
		if ((idleServiceQ.size() != 0))
			return true;
		return false;
	}
	
	boolean canCreateNewService() {
		// At maxService (default 2), no new service may be created.
		if (pdfgServicePool.size() >= serviceMgrSettings.getMaxPDFGService()) {
			return false;
		}
		return true;
	}
	
	boolean canRemoveService() {
		// Strictly above the minimum, so with minService 1 a pool of 2 can shrink to 1 but no
		// further.
		if (pdfgServicePool.size() > serviceMgrSettings.getMinPDFGService()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Holds the pool lock. Any launch or init failure is logged and rethrown as a 500
	 * FAILED_CREATING_PDFGPROCESS. On failure the service is removed only from the full list, and
	 * the idle queue is not changed in any case.
	 */
	synchronized boolean launchAndInitService(CFPDFGService pdfService) throws PDFConversionException {
		try {
			pdfService.launch();
			String initRequest = CFPDFGUtils.buildInitPDFServiceRequest(pdfSrvMgr.getServiceMgrSettings());
			pdfService.initializeService(initRequest);
			if (pdfService.getPdfgServiceState() != CFPDFGService.INITIALIZE_SUCCEED) {
				pdfgServicePool.remove(pdfService);
				return false;
			} 
			pdfService.setPdfgServiceState(CFPDFGService.IDLE);
			return true;
		} catch(PDFConversionException ex) {
			pdfgServicePool.remove(pdfService);
			CFPDFGLoggingService.log(Level.SEVERE,ex.getDescription());
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "FAILED_CREATING_PDFGPROCESS");
		}
	}
	
	/**
	 * Removes the service from both collections before shutting it down, so no caller can take it
	 * from the idle queue while it stops.
	 */
	public synchronized void removeService(CFPDFGService availableService) {
			pdfgServicePool.remove(availableService);
			idleServiceQ.remove(availableService);
			availableService.shutdownService();
	}
	
	public Queue<CFPDFGService> getIdleServicePool() {
		return idleServiceQ;
	}
}
