package coldfusion.pdf.service;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletResponse;

import coldfusion.pdf.service.CFPDFgWaitingQManager.ConversionTask;

public class CFPDFGConversionExecutor implements Runnable 
{
	private BlockingQueue <ConversionTask> waitingQ;
	private volatile boolean shutdown;
	private ExecutorService executor;
	
	/* Lock used for waiting and notifying on.
	 * 1. Wait when there is no service available or When PDFgService launch fails.
	 * 2. Notify after an idle PDFgService/new PDFgService is created for launch or after PDFgService launch completes */ 
	private static Object lock = new Object();
	//Singleton instance of  CFPDFGConversionExecutor 
	private static CFPDFGConversionExecutor executorInstance = new CFPDFGConversionExecutor();
		
	private CFPDFGConversionExecutor()
	{			
		CFPDFGServiceManagerSettings srvMgrSettings =  CFPDFGServiceManagerSettings.getServiceMgrSettings();
		executor = Executors.newCachedThreadPool();
		CFPDFgWaitingQManager waitingQMgr = CFPDFgWaitingQManager.getWaitingQInstance(srvMgrSettings.getWaitingQSize());
		waitingQ = waitingQMgr.getWaitingQueue();
		shutdown = false;		
	}
	
	static CFPDFGConversionExecutor getConversionExecutorInstance()
	{
		return executorInstance;
	}
	
	void setShutdown(boolean value)
	{
		this.shutdown = value;
	}
	
	static Object getLock() {
		return lock;
	}
			
	/* Steps to convert
	 * 1.Get task from waitingQ
	 * 2. Find the service to which task needs to assigned to convert
	 * 3. In case if no service is available or Launch failed,
	 *    wait on the lock (this thread will not wait in the case where
	 *    service is launched and initialized successfully)
	 * 4. if a service is available to convert take the task and submit to executor. 
	 */
	@Override
	public void run() {
		ConversionTask task = null;		
		while(!shutdown)
		{			
			try
			{				
				if(task == null)
					task = waitingQ.take();	
				
				CFPDFGService service = null;
				boolean isServiceAvailable = false;
				try
				{
					boolean isLaunchService = false;
					CFPDFGServicePool srvPool = CFPDFGServicePool.getServicePoolInstance();
					synchronized (srvPool) 
					{
						if(srvPool.isServiceAvailable())
						{							
							service = srvPool.getIdleServicePool().poll();
							CFPDFGLoggingService.logWithServiceInfo("Selecting service from available idle services", service.getPort());
						}
						else if(srvPool.canCreateNewService()) 
						{
							service = srvPool.createPDFgService();
							srvPool.getPDFGServicePool().add(service);
							isLaunchService = true;
							CFPDFGLoggingService.logWithServiceInfo("Launching the new service", service.getPort());
						}
					}
					if(service != null)
					{
						synchronized (service) 
						{	
							if(isLaunchService)
							{
								boolean result = srvPool.launchAndInitService(service);
								if(!result)
									service = null;
							}	
							if(service != null)
							{
								isServiceAvailable = true;
								task.setService(service);
								executor.execute(task);
								task = null;
							}
						}
					}							
				}				
				catch (PDFConversionException e) {
					/*Most likely it's service exceptions*/				 
				}				
				// Wait if no service is free to convert
				if(!isServiceAvailable)
				{
					synchronized (lock) 
					{											
						// Checked again under the lock, so a service freed since the check above
						// is not missed.
						if(!CFPDFGServicePool.getServicePoolInstance().isServiceAvailable())
							lock.wait();
					}
				}									
			}
			catch(InterruptedException e)
			{
				
			}
		}
		List<Runnable> pendingConversion = executor.shutdownNow();
		for(int i = 0; i < pendingConversion.size(); i++) 
		{
			ConversionTask pendingTask = (ConversionTask) pendingConversion.get(i);
			try {
				pendingTask.getResponse().sendError(HttpServletResponse.SC_GONE);			
			}
			catch(IOException e) {								
			}
		}
	}
}
