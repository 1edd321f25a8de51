package coldfusion.pdf.service;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

/**
 * This PDFGWaitingQManager manages the PDFGService queue
 * 
 */
public final class CFPDFgWaitingQManager {

	/**
	 * waiting q instance
	 */
	private static volatile CFPDFgWaitingQManager waitingQInstance = null;

	/**
	 * size of the blocking Q
	 */
	private int queueSize;

	private CFPDFGServiceManager srvMgr;

	/**
	 * boolean value to conclude that q manager should be shutdown or not
	 */
	private volatile boolean shutdown = false;
	
	/**
	 * waiting conversion task Q
	 */
	private ArrayBlockingQueue<CFPDFgWaitingQManager.ConversionTask> waitingQueue;

	/**
	 * waiting q manager constructor
	 * 
	 * @param QSize
	 */
	private CFPDFgWaitingQManager(int QSize) {
		// ArrayBlockingQueue needs a capacity of at least 1, so a QSize of 0 or less throws
		// IllegalArgumentException; the monitor thread starts here and runs until shutdown is set.
		queueSize = QSize;
		waitingQueue = new ArrayBlockingQueue<>(queueSize);
		new ConversionTaskMonitor().start();
	}

	/**
	 * returns instance of the Q manager, if instance isnt created it creates a
	 * new instance of q manager and returns
	 * 
	 * @param QSize
	 * @return
	 */
	public static CFPDFgWaitingQManager getWaitingQInstance(int QSize) {
		// QSize matters only on first creation; later calls return the existing instance
		// unchanged.
		if (waitingQInstance == null) {
			waitingQInstance = new CFPDFgWaitingQManager(QSize);
		}
		return waitingQInstance;
	}

	/**
	 * returns the instance of the Q manager
	 * 
	 * @return
	 */
	public static CFPDFgWaitingQManager getWaitingQInstance() {
		// Returns null until the sized overload has been called.
		return waitingQInstance;
	}

	/**
	 * adds the conversion task to the blocking waiting q
	 * 
	 * @param convData
	 * @param resp
	 * @param timeout
	 * @return
	 * @throws IllegalStateException
	 */
	public ConversionTask addTask(String convData, HttpServletResponse resp, long timeout) throws IllegalStateException {
		ConversionTask task = new ConversionTask(convData, resp, timeout);
		// add throws IllegalStateException when the queue is full, so the task is not queued and
		// nothing is logged.
		waitingQueue.add(task);
		CFPDFGLoggingService.log(Level.INFO, "Added the conversion task to waitingQ successfully");
		return task;
	}

	/**
	 * set the service manager instance, this would be used for conversion
	 * 
	 * @param srvMgr
	 */
	public void setServiceMgr(CFPDFGServiceManager srvMgr) {
		this.srvMgr = srvMgr;
	}

	/**
	 * returns waiting queue
	 * 
	 * @return
	 */
	public BlockingQueue<ConversionTask> getWaitingQueue() {
		return this.waitingQueue;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}
	
	/**
	 * ConversionTaskMonitor is a thread that is been run  by the WaitingQManager and 
	 * 1. checks whether tasks in waitingQ timed out or not
	 * 2. if timed out removes tasks from q and notify their monitors
	 * 
	 */
	private class ConversionTaskMonitor extends Thread {
		
		private static final int DEFAULT_TASKMONITOR_TIME = 10_000;
		
		@Override
		public void run() {
			while (!shutdown) {
				// The settings timeout is re-read each pass and also sets the sleep interval, so a
				// change takes effect after the current sleep.
				long taskInQTimeout = CFPDFGServiceManagerSettings.getServiceMgrSettings().getTimeout();
				Iterator<ConversionTask> it = waitingQueue.iterator();
				while(it.hasNext()) {
				ConversionTask task = it.next();
				long time = task.getBeginTime();
				long timeTaken = System.currentTimeMillis() - time;
				// A task expires when its own timeout passes or it has waited longer than the
				// settings timeout; checks run once per interval, so with 30000 ms a task may wait
				// up to about 60 s.
				if (timeTaken > task.timeout || (waitingQueue.contains(task) && timeTaken > taskInQTimeout)) {
					task.errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					task.errorMsg = "QUEUE_WAITING_TIMEOUT";
					waitingQueue.remove(task);
					CFPDFGLoggingService.logRequestInfo(task.conversionData);
					// notify needs the task's monitor held, otherwise it throws
					// IllegalMonitorStateException.
					synchronized (task) {
						task.done = true;
						task.notify();
					}
				}
			}
				//sleeping after checking all tasks in q
				try {
					// An interrupt only ends the sleep early; the loop continues until shutdown is
					// set.
					Thread.sleep(taskInQTimeout);
				} catch (InterruptedException e) {

				}
			}
		}
	}

		
	

	/**
	 * class ConversionTask implements Runnable and processes the
	 * convertion task when run method is invoked This task is been added to the
	 * blocking queue and executor service will invoke this task on worker
	 * thread. This class have flow of enqueue and the conversion after it is
	 * dequeued
	 */

	public class ConversionTask implements Runnable {

		/**
		 * pdfg service instance
		 */
		private CFPDFGService service;

		/**
		 * represents success of conversion
		 */
		private boolean success;

		/**
		 * content to be converted
		 */
		private String conversionData;

		/**
		 * httpservletresponse for flushing output
		 */
		private HttpServletResponse response;

		/**
		 * error code representing the type of errors
		 */
		private int errorCode;

		/**
		 * details of the error that occurred
		 */
		private String errorMsg;
		
		/**
		 * start time of the conversion task
		 */
		private long startTime;
		
		private long timeout;
		
		/**
		 * set, under the task's monitor, once the task has converted, failed or timed out
		 */
		private boolean done;

		ConversionTask(String convData, HttpServletResponse resp, long timeout) {
			conversionData = convData;
			response = resp;
			success = false;
			this.timeout = timeout;
			// The begin time is set at creation, so time spent queued counts against both
			// timeouts.
			setBeginTime(System.currentTimeMillis());
		}

		@Override
		public void run() {
			try {
				// The executor must assign a service before running; without one the task fails
				// with 429.
				if (service == null) {
					throw new PDFConversionException(429, "NO_PDFGSERVICE_FREE");
				}
				
				// Only PDFConversionException is caught; other exceptions propagate after the
				// finally block.
				success = srvMgr.convertToPDF(conversionData, response, service,timeout);
			} catch (PDFConversionException e) {
				setErrorCode(e.getErrorCode());
				setErrorMsg(e.getDescription());
				success = false;
			} finally {
				// Runs on success and failure alike, waking the thread waiting on this task and
				// one thread waiting on the executor lock.
				synchronized (this) { // notify the monitor
					done = true;
					this.notify();
				}
				// notify a thread waiting on the executor lock
				synchronized (CFPDFGConversionExecutor.getLock()) {
					CFPDFGConversionExecutor.getLock().notify();
				}
			}
		}

		/**
		 * sets the Pdf service instance, this would be used for conversion
		 * 
		 * @param srv
		 */
		void setService(CFPDFGService srv) {
			service = srv;
		}

		/**
		 * returns the httpservletresponse
		 * 
		 * @return
		 */
		HttpServletResponse getResponse() {
			return response;
		}

		/**
		 * returns the errorcode
		 * 
		 * @return
		 */
		public int getErrorCode() {
			return this.errorCode;
		}

		/**
		 * returns the error message
		 * 
		 * @return
		 */
		public String getErrorMsg() {
			return this.errorMsg;
		}

		/**
		 * sets the error code. This is set when some error occurs
		 * 
		 * @param errCode
		 */
		void setErrorCode(int errCode) {
			errorCode = errCode;
		}

		/**
		 * sets the error message.
		 * 
		 * @param errMsg
		 */
		void setErrorMsg(String errMsg) {
			errorMsg = errMsg;
		}

		/**
		 * returns whether the conversion is successful or not
		 * 
		 * @return
		 */
		public boolean isConversionSuccess() {
			return success;
		}

		/**
		 * returns whether the task has finished; the caller holds the task's monitor
		 * 
		 * @return
		 */
		public boolean isDone() {
			return done;
		}

		/**
		 * sets the task begin time, recorded at conversion task creation
		 * 
		 * @param taskBeginTime
		 */
		private void setBeginTime(long taskBeginTime) {
			this.startTime = taskBeginTime;
		}
		
		private long getBeginTime() {
			return this.startTime;
		}
		
		
	}

}
