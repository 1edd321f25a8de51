/*
 * Manages one external HTML-to-PDF converter process. launch scans a loopback port range for a
 * free port, starts the platform's converter script with that port, this JVM's PID and a memory
 * limit, polls until it accepts connections, then wakes a thread waiting on the executor lock.
 * initializeService and sendConversionRequest each open a fresh loopback socket, send a six-digit
 * zero-padded length followed by the payload, and read one reply line. The state field moves
 * through the codes below; IDLE, which conversions require, is only set from outside through
 * setPdfgServiceState. A per-request Timer kills the process if no reply arrives in time.
 */
package coldfusion.pdf.service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import javax.servlet.http.HttpServletResponse;

public final class CFPDFGService
{
	/**
	 * Lifecycle codes held in state, with failures negative; only IDLE and BUSY are never assigned
	 * inside this class.
	 */
	static final int LAUNCH_SUCCEED = 1;
	static final int IDLE = 3;
	static final int BUSY = 4;
	static final int CONVERSION_START = 5;
	static final int CONVERSION_END = 6;
	static final int INITIALIZE_SUCCEED = 2;	
	static final int LAUNCH_FAILED = -1;
	static final int INITIALIZE_FAILED = -2;	
	static final int DIRTY = -3;



	private Process serviceInstanceProcess;
	private String srvExePath;
	private int port;
	private CFPDFGServiceManagerSettings srvMgrSettings;
	private int conversionCount;
	private int idleTimeCounter;
	private String errorMsg;
	private boolean isTimeoutError;
	/**
	 * Shared by the timeout task and sendConversionRequest, so timer.cancel() and the task's check
	 * of serviceReply never run at the same time.
	 */
	private Object timeoutLock;
	private int state;
	private String currentConversionData;
	/**
	 * waitForPortListen makes up to 10 attempts, sleeping 2000 ms before each, so a launch waits
	 * roughly 20 seconds plus connect time before failing.
	 */
	private static final int retry_count = 10;
	private static final int wait_timeout = 2000;
	private CFPDFGServiceMonitor serviceMonitor;
	/**
	 * Null or empty means no reply yet, which the timeout task treats as a hang; it is reset to
	 * null after each handled reply.
	 */
	private String serviceReply; // Reply received from PDFG Service

	public CFPDFGService(String pdfSrvExePath, CFPDFGServiceManagerSettings serviceMgrSettings)
	{		
		srvExePath = pdfSrvExePath;		
		srvMgrSettings = serviceMgrSettings;
		timeoutLock = new Object();
	}

	public Process getServiceInstanceProcess() {
		return serviceInstanceProcess;
	}	

	public CFPDFGServiceManagerSettings getSrvMgrSettings() {
		return srvMgrSettings;
	}

	/**
	 * Returns true on the first successful connect, or throws after 10 failures, so it never
	 * returns false; an IOException or interruption just counts as one failed attempt.
	 */
	private boolean waitForPortListen(int port) throws PDFConversionException
	{				
		int count=0;
		while(count < retry_count)
		{
			Socket sock = null;
			try
			{			
				// Sleeping before the connect gives the newly started process time to open its
				// port.
				Thread.sleep(wait_timeout);
				sock = new Socket("127.0.0.1",port);
				return true;
			} catch (IOException ioe) {
			} catch(InterruptedException e) {
			} finally {
				count++;
				if(sock != null)
					try {
						sock.close();
					} catch (IOException e) {
					}
			}
		}
		if(count == retry_count) {
			CFPDFGLoggingService.log(Level.SEVERE,"Failed connecting to PDFGServer running at port "+ port); 
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "FAILED_CREATING_PDFGPROCESS");
		}		   	
		return true;    	
	}
	
	private String getMaxMemAllowed()
	{
		return srvMgrSettings.getMaxMemUsage();
	}		

	/**
	 * A missing free port or a null path sets INITIALIZE_FAILED, while an IOException from
	 * starting the process sets LAUNCH_FAILED.
	 */
	public void launch() throws PDFConversionException
	{		
		//Find if any free port available
		if(!scanForFreePort()) {
			state = INITIALIZE_FAILED;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "NO_PORT_AVAILABLE");
		}

		CFPDFGLoggingService.log(Level.INFO, "Launching the PDFG Service at port " + port);
		if(srvExePath == null) {
			state = INITIALIZE_FAILED;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "WRONG_CONVERTER_PATH");
		}
		try {		
			String exeName = CFPDFGUtils.isWindows() ? "HTML2PDFConverter.exe" : "HTML2PDFConverter.sh";
			// Arguments are the script path, the chosen port, this JVM's PID and the max memory
			// setting; the process runs in the converter directory.
			String[] args = {srvExePath + File.separator + exeName, String.valueOf(port), String.valueOf(CFPDFGUtils.getPID()), getMaxMemAllowed() };
			ProcessBuilder pb = new ProcessBuilder(args);
			pb.directory(new File(srvExePath));
			serviceInstanceProcess = pb.start();

			//Wait until the service is listening on its port
			if(waitForPortListen(port))
			{
				state = LAUNCH_SUCCEED;
				// notify must be called while holding the lock's monitor, otherwise it throws
				// IllegalMonitorStateException.
				synchronized (CFPDFGConversionExecutor.getLock()) {					
					CFPDFGConversionExecutor.getLock().notify();
				}
			}
			else {
				state = LAUNCH_FAILED;
			}
		} catch(IOException e)
		{
			state = LAUNCH_FAILED;
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "FAILED_CREATING_PDFGPROCESS");
		}
	}	

	/**
	 * Checks ports from start to end inclusive and keeps the first free one in this.port; for a
	 * range 8987 to 8989 with 8987 taken, the result is 8988. If start exceeds end it returns
	 * false at once.
	 */
	private boolean scanForFreePort()
	{
		int minPort = srvMgrSettings.getStartScanPort(); 
		int maxPort = srvMgrSettings.getEndScanPort();
		int port = minPort;
		while(port <= maxPort)
		{				
			if(available(port, minPort, maxPort))
			{
				this.port = port;
				return true;
			}
			port++;
		}
		return false;
	}

	private boolean available(final int port, final int minPort, final int maxPort)
	{
		if (port < minPort || port > maxPort) {
			setErrorMsg("Invalid start port: " + port);
			return false;
		}

		ServerSocket sock = null;
		try {
			sock = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));    				    		
		} catch (IOException e) {
			return false;
		} finally {
			if(sock != null)
				try {
					sock.close();
				} catch (IOException e) {
				}
		}
		return true;
	}


	synchronized void initializeService(String initRequestData) throws PDFConversionException
	{			
		CFPDFGLoggingService.logWithServiceInfo("Initializing service.", this.port);				
		// Any state other than LAUNCH_SUCCEED makes the call a silent no-op, and a null reply line
		// leaves state unchanged.
		if(state == LAUNCH_SUCCEED)
		{
			try (Socket sock = new Socket("127.0.0.1", this.port)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				PrintStream out = new PrintStream(sock.getOutputStream());

				// A 42-character payload is sent as "000042" followed by the payload; the length
				// counts characters, not bytes.
				String reqLength = String.format("%06d", initRequestData.length());
				out.print(reqLength);
				out.print(initRequestData);				
				String line = in.readLine();
				if(line != null)
				{	
					if(line.indexOf("InitializePDF:FAILED") != -1) {
						CFPDFGLoggingService.logWithServiceInfo("Initializing failed.", this.port);						
						state = INITIALIZE_FAILED;
					}
					else
					{						
						state = INITIALIZE_SUCCEED;
						// The idle monitor is only created once init has succeeded.
						serviceMonitor = new CFPDFGServiceMonitor(this, srvMgrSettings.getIdlePDFGServiceTimeout());
					}
				}
			} catch (Exception e) {
				if(e.getMessage().contains("refused"))
				{
					state = INITIALIZE_FAILED;
					throw new PDFConversionException(HttpServletResponse.SC_REQUEST_TIMEOUT, "FAILED_CONNECTING_SERVICE");
				}
				else 
					throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR_DURING_INIT");				
			}
		}
	}

	/*
	 * set the state to conversion start before sending the conversion request
	 * and set as a conversion end when the reply is received.
	 */
	synchronized boolean sendConversionRequest(String convRequestData, long timeout) throws PDFConversionException
	{			
		// Only an IDLE service accepts a conversion; every other state fails before any socket is
		// opened.
		if(state != IDLE)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR_PDF_CONVERSION");

		Socket sock = null;
		BufferedReader in = null;
		PrintStream out = null;
		Timer timer = new Timer();
		TimerTask conversionTimeoutTask = new TimerTask(){			
			@Override
			public void run() {	    			
				synchronized (timeoutLock) {
					if(serviceReply == null || serviceReply.equals("")){					
						isTimeoutError = true;																		
						// No reply within the timeout: kill the service process
						terminateService();										    						    					
					}
				}				
			}	        
		};

		// Kept until a reply arrives, so after a crash or timeout it still holds the request for
		// getCurrentConversionData.
		currentConversionData = convRequestData;
		conversionCount++;
		CFPDFGLoggingService.logWithServiceInfo("Sending conversion request : " 
				+ CFPDFGLoggingService.getURLFromRequestData(convRequestData), this.port);		
		try
		{			
			state = CONVERSION_START;
			sock = new Socket("127.0.0.1", this.port);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			out = new PrintStream(sock.getOutputStream());
			String reqLength = String.format("%06d", convRequestData.length());
			out.print(reqLength);
			out.print(convRequestData);

			//start conversion timer
			timer.schedule(conversionTimeoutTask, timeout);
			serviceReply = in.readLine(); // blocking call, wait for the service's reply			
			synchronized (timeoutLock) {
				timer.cancel();			
			}

			// A null reply means the stream ended, for example after the timeout task killed the
			// process; control then falls through to the final throw below.
			if(serviceReply != null)
			{
				// Kept when no reply came, so the crash monitor can dump the request
				currentConversionData = null;
				state = CONVERSION_END;
				// "ERROR_CODE:0,ERROR_MESSAGE:Bad URL" gives code 0 and the message "Bad URL",
				// thrown as 400; any other code gives 500, and a missing code stays -1. A message
				// containing a comma is cut at that comma.
				if(!serviceReply.contains("PASSED"))
				{						
					int errorCode = -1;
					String errorMsg = "";
					StringTokenizer tokenizer = new StringTokenizer(serviceReply, ",");
					while (tokenizer.hasMoreTokens()) 
					{
						String token = tokenizer.nextToken();	
						if(token.startsWith("ERROR_CODE"))
							errorCode = Integer.parseInt(token.substring(token.indexOf(":")+1));
						if(token.startsWith("ERROR_MESSAGE"))
							errorMsg = token.substring(token.indexOf(":") + 1);
					}					
					serviceReply = null;										
					if(errorCode == 0)
						throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST, errorMsg); //Conversion specific failures
					else
						throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorMsg);
				}
				CFPDFGLoggingService.logWithServiceInfo("Successfully converted to PDF. Request : " 
						+ CFPDFGLoggingService.getURLFromRequestData(convRequestData), this.port);
				serviceReply = null;
				return true;       		
			}		        
		}
		catch(PDFConversionException pe) {
			throw pe;
		}
		catch(Exception e) {
			// A refused connection marks the service DIRTY; other failures leave state at
			// CONVERSION_START.
			if(e.getMessage().contains("refused"))
			{
				state = DIRTY;
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "FAILED_CONNECTING_SERVICE");				
			}
			else if(isTimeoutError)
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "CONVERSION_TIMEOUT");
			else
				throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR_PDF_CONVERSION");				
		}
		finally  {	    		
			// Cancelling again here stops the timer on every exit path, including exceptions
			// thrown before the cancel above.
			synchronized (timeoutLock) {
				timer.cancel();
			}
			try
			{
				if(in != null)
					in.close();
				if(out != null)
					out.close();			
				if(sock != null)
					sock.close();
			} catch(IOException e)
			{
			}
		}
		// Reached only when no reply line came; isTimeoutError tells a killed, timed-out
		// conversion apart from any other loss of connection.
		if(isTimeoutError)
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "CONVERSION_TIMEOUT");
		else
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR_PDF_CONVERSION");
	}

	/**
	 * Kills the process without sending a terminate request; the timeout task uses this.
	 */
	private void terminateService() {
		// Just kill the PDFG service process
		if (serviceInstanceProcess != null)
			serviceInstanceProcess.destroy();	
	}
	/**
	 * Asks the process to stop, then waits for it to exit with no time limit; state becomes DIRTY
	 * even when no process was ever started.
	 */
	void shutdownService() {
		if (serviceInstanceProcess != null) {
			sendTerminateRequest(CFPDFGUtils.buildTerminateRequest());
			try {
				getServiceInstanceProcess().waitFor();
			} catch (InterruptedException e) {

			}
		}
		state = DIRTY;
	}

	int getConversionCount() {
		return conversionCount;
	}

	void clearConversionCount() {
		this.conversionCount = 0;
	}

	int getIdleTimeCounter() {
		return idleTimeCounter;
	}

	void setIdleTimeCounter(int timer) {
		idleTimeCounter = timer;
	}
	
	/**
	 * Sets CONVERSION_START, writes the framed terminate request and closes the socket without
	 * reading a reply; every failure is ignored.
	 */
	synchronized void sendTerminateRequest(String terminateRequest){
		CFPDFGLoggingService.logWithServiceInfo("Terminating service.", this.port);
		Socket sock = null;
		PrintStream out = null;

		try
		{   			
			state = CONVERSION_START;
			sock = new Socket("127.0.0.1", this.port);			
			out = new PrintStream(sock.getOutputStream());
			String reqLength = String.format("%06d", terminateRequest.length());
			out.print(reqLength);
			out.print(terminateRequest);   			        
		} catch(Exception e) {
			//Do Nothing, the request is only sent and no response is awaited.
		}
		finally  { 
			try
			{
				if(sock != null)
					sock.close();
			} catch(IOException e)
			{
			}
		}
	}	
	void setErrorMsg(String errorMsg) {	
		this.errorMsg = errorMsg;
	}

	String getErrorMsg() {
		return errorMsg;
	}

	int getPdfgServiceState() {
		return state;
	}
	
	void setPdfgServiceState(int pdfgServiceState) {
		this.state = pdfgServiceState;
	}

	String getCurrentConversionData() {
		return currentConversionData;
	}

	int getPort() {
		return port;
	}

	CFPDFGServiceMonitor getServiceMonitor() {
		return serviceMonitor;
	}

	boolean isTimeoutError() {
		return isTimeoutError;
	}
}
