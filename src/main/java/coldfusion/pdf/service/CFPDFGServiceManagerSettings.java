/*
 * Holds one process-wide set of PDF service settings. The private constructor fills in defaults,
 * and getServiceMgrSettings lazily creates the one instance and returns it. The manager and the
 * pool read this shared object, so a setter called on it changes what they see later. The timeout
 * is given in seconds but stored in milliseconds.
 */
package coldfusion.pdf.service;

import java.util.logging.Level;

public final class CFPDFGServiceManagerSettings {

	public final static int DEFAULT_MIN_PDFGSERVICE_COUNT = 1;
	public final static int DEFAULT_MAX_PDFGSERVICE_COUNT = 2;
	/**
	 * Ten minutes; the process monitor compares this against a service's idle counter, which grows
	 * by 10000 ms per poll.
	 */
	public final static int DEFAULT_IDLE_TIMEOUT = 600000; //milli seconds
	public final static int DEFAULT_MAX_PDFCONVERSION_COUNT = 1000;
	public final static int DEFAULT_SCANPORT_START = 1600;
	public final static int DEFAULT_SCANPORT_END = 1650;
	public final static int DEFAULT_WAITING_Q_SIZE = 10;
	/**
	 * setTimeout multiplies this by 1000, giving 300000 ms.
	 */
	public final static int DEFAULT_TIMEOUT = 300; // Seconds
	/**
	 * These are only setting names as strings; nothing in this class reads them.
	 */
	public final static String MIN_SERVICE = "minService";
	public final static String MAX_SERVICE = "maxService";
	public final static String IDLE_TIMEOUT = "idlePDFGServiceTimeout";
	public final static String MAX_PDFCONVERSION = "maxPDFConversionForService";
	public final static String START_SCAN_PORT = "startScanPort";
	public final static String END_SCAN_PORT = "endScanPort";
	public final static String USER_FONT_PATH = "userFontPath";
	public final static String WAITING_QUEUE_SIZE = "waitingQueueSize";
	public final static String TIMEOUT = "timeout";
	public final static String ENABLE_LOGGING = "enableLogging";
	public final static String MAX_MEMORY_USAGE = "maxMemoryUsage";
	/**
	 * The converter's memory limit, handed to it at launch; setMaxMemUsage replaces it.
	 */
	public final static String DEFAULT_MAX_MEMORY_USAGE = "250000000";
	
	private int minService;
	private int maxService;
	private int idleTimeout;
	private boolean isRemoteService;
	private int maxConversion;
	private int startScanPort;
	private int endScanPort;
	private int waitingQSize;
	private int timeout;
	private String userFontPath;
	private String adobeFontPath;
	private String systemFontPath;
	private Level logLevel;
	private boolean loggingEnabled;
	private String maxMemAllowed;
	
	/**
	 * Created on the first call to getServiceMgrSettings and never replaced.
	 */
	private static CFPDFGServiceManagerSettings srvMgrSettings;
	
	/**
	 * The font paths and log level stay null, and logging and the remote flag stay false, until
	 * their setters are called.
	 */
	private CFPDFGServiceManagerSettings() {
		 setMinPDFGService(DEFAULT_MIN_PDFGSERVICE_COUNT);
		 setMaxPDFGService(DEFAULT_MAX_PDFGSERVICE_COUNT);
		 setIdlePDFGServiceTimeout(DEFAULT_IDLE_TIMEOUT);
		 setMaxPDFConversionForService(DEFAULT_MAX_PDFCONVERSION_COUNT);
		 setStartScanPort(DEFAULT_SCANPORT_START);
		 setEndScanPort(DEFAULT_SCANPORT_END);
		 setWaitingQSize(DEFAULT_WAITING_Q_SIZE);
		 setTimeout(DEFAULT_TIMEOUT);
		 setMaxMemUsage(DEFAULT_MAX_MEMORY_USAGE);
		}
	
	/**
	 * Package-private, so only classes in this package reach the shared instance this way.
	 */
	static CFPDFGServiceManagerSettings getServiceMgrSettings() {
		if(srvMgrSettings == null) {
			srvMgrSettings = new CFPDFGServiceManagerSettings();
		}
		return srvMgrSettings;
	}
	
	public void setMinPDFGService(int minPDFGService) {
		minService = minPDFGService;
	}
	
	public void setMaxMemUsage(String memUsage) {
		maxMemAllowed = memUsage;
	}
	
	public int getMinPDFGService() {
		return minService;
	}
	
	public void setMaxPDFGService(int maxPDFGService) {
		maxService = maxPDFGService;
	}
	
	public int getMaxPDFGService() {
		return maxService;
	}
	
	/**
	 * @param idlePDFGServiceTimeout timeout in milliseconds.
	 */
	public void setIdlePDFGServiceTimeout(int idlePDFGServiceTimeout) {
		//  Idle timeout in ms
		idleTimeout = idlePDFGServiceTimeout;
	}
	
	public int getIdlePDFGServiceTimeout() {
		return idleTimeout;
	}
	
	public void setRemotePDFGService(boolean isRemotePDFGService) {
		isRemoteService = isRemotePDFGService;
	}
	
	public boolean isRemotePDFGService() {
		return isRemoteService;
	}
	
	public void setMaxPDFConversionForService(int maxPDFConversionForService) {
		maxConversion = maxPDFConversionForService;
	}
	
	public int getMaxPDFConversionForService() {
		return maxConversion;
	}
	
	public void setUserFontPath(String customerFontPath) {
		this.userFontPath = customerFontPath;
	}
	
	public String getUserFontPath() {
		return this.userFontPath;
	}
	
	public void setAdobeFontPath(String adobeFontPath) {
		this.adobeFontPath = adobeFontPath;
	}
	
	public String getAdobeFontPath() {
		return this.adobeFontPath;
	}
	
	public void setSystemFontPath(String systemFontPath) {
		this.systemFontPath = systemFontPath;
	}
	
	public String getSystemFontPath() {
		return this.systemFontPath;
	}
	
	public void setStartScanPort(int startScanPort) {
		this.startScanPort = startScanPort;
	}
	
	public int getStartScanPort() {
		return this.startScanPort;
	}
	
	public void setEndScanPort(int endScanPort) {
		this.endScanPort = endScanPort;
	}
	
	public int getEndScanPort() {
		return this.endScanPort;
	}
	
	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
	
	public Level getLogLevel() {
		return this.logLevel;
	}
	
	public void setWaitingQSize(int waitingQSize) {
		this.waitingQSize = waitingQSize;
	}
	
	public int getWaitingQSize() {
		return this.waitingQSize;
	}
	
	/**
	 * Stores milliseconds, so setTimeout(300) makes getTimeout return 300000.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout * 1000;
	}
	
	public long getTimeout() {
		return this.timeout;
	}
	
	/**
	 * This can only turn logging on; no setter turns it back off.
	 */
	public void setLoggingEnabled() {
		this.loggingEnabled = true;
	}
	
	public boolean isLoggingEnabled() {
		return this.loggingEnabled;
	}
	
	/**
	 * Returns the string exactly as stored; by default that is DEFAULT_MAX_MEMORY_USAGE.
	 */
	public String getMaxMemUsage() {
		return this.maxMemAllowed;
	}
	
}
