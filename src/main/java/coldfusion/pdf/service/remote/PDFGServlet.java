/*
 * Serves a PDF conversion service to remote servers over HTTP. A GET whose URI contains "/verify"
 * reports whether init succeeded. A POST picks its work from the "action" parameter: register
 * returns a session id and records the server, unregister checks its auth token and forgets it,
 * and convert queues a task and blocks until the task is done. init must complete first, because
 * it fills the static servlet root and registration map and builds the service manager that every
 * action uses.
 */
package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.CFPDFGLoggingService;
import coldfusion.pdf.service.CFPDFgCryptoHelper;
import coldfusion.pdf.service.CFPDFgWaitingQManager;
import coldfusion.pdf.service.PDFConversionException;
import coldfusion.pdf.service.crypt.PDFgCryptoException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PDFGServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	private static final String ACTION = "action";
	private static final String AUTHTOKEN = "authtoken";
	private static final String SERVERID = "serverid";
	private static final String CONV_TIMEOUT = "ConversionTimeout";
	
	private static final String REGISTER = "register";
	private static final String UNREGISTER = "unregister";
	private static final String CONVERT = "convert";
	private static final String CONVERSION_REQUEST = "conversionrequest";
	private static final String PUBLICKEY = "publickey";
	
	private CFPDFGRemoteServiceManager serviceMgr;
	
	/**
	 * Static so getServletPath works without an instance; it stays empty until init runs
	 * setServletPath, then holds the real path with a trailing separator.
	 */
	private static String pdfgServletRoot = "";
	
	/**
	 * Set to true only as the last step of a successful init, so while it is false doGet and
	 * doPost reply 500 with initErrorMsg.
	 */
	private boolean initStatus;
	/**
	 * Keyed by server id, and the value stored is always true, so only membership matters;
	 * doConvert reinitializes the manager for any server id not present here.
	 */
	private static Map<String, Boolean> registrationMap;
	private String initErrorMsg;
		
	// handles initial probe requests from CF server.
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		
		String requestURI =  req.getRequestURI();
		
		// Matches anywhere in the URI, so "/pdfg/verify" and "/verify/x" both count as probes; on
		// success nothing is written and the container's default 200 stands.
		if (requestURI != null && requestURI.indexOf("/verify") != -1) {
			if (!initStatus) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, initErrorMsg);
			}
			//If initStatus is success 'SC_OK' will be set as a part of default response.
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
		}

	}
	
	/**
	 * Both "action" and "serverid" are checked before dispatch, so a request missing either gets
	 * 400 whatever the action is.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException {
		
		//Servlet initialization failure.
		if (!initStatus) {
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, initErrorMsg);
			return;
		}
	
		String action = req.getParameter(ACTION);
		if (action == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		String serverId = req.getParameter(SERVERID);
		if (serverId == null) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		if (action.equals(CONVERT)) {
			doConvert(req, resp);
		} else if (action.equals(REGISTER)) {
			byte[] sessionId;
			try {
				String publicKey = req.getParameter(PUBLICKEY);
				// A missing publickey parameter is passed on as null; a null result is answered
				// with SESSION_GENERATE_ERROR.
				sessionId = serviceMgr.generateSessionId(serverId, publicKey);
				
				//return session id to client.
				if (sessionId != null) {
					//Mark this server as registered.
					registrationMap.put(serverId, true);

					// The raw session id bytes form the whole response body, and no content type
					// is set.
					ServletOutputStream output = resp.getOutputStream();
					output.write(sessionId);
					CFPDFGLoggingService.log(Level.INFO, "Registration successful");
				} else {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SESSION_GENERATE_ERROR");
				}
				
			} catch (PDFgCryptoException e) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "FAILED_REGISTRATION");
			}
			
		} else if (action.equals(UNREGISTER) && serviceMgr != null) {
			
			//only the server that holds a token made with its session id may unregister it.
			try {
				// A token that fails validation ends the request with 500, so the server stays
				// registered.
				serviceMgr.validateAuthToken(serverId, req.getParameter(AUTHTOKEN));
			} catch (PDFConversionException e) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SERVER_AUTH_FAILED");
				return;
			}
			// After removal, the next convert from this server id reinitializes the service
			// manager before validating its token.
			registrationMap.remove(serverId);
			serviceMgr.unregisterAuthToken(serverId);
		
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "UNSUPPORTED_ACTION");
		}
	}
	
	private void doConvert(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		
		String authToken = req.getParameter(AUTHTOKEN);
		String serverId = req.getParameter(SERVERID);
		String conversion_data = null;
		
		try {
			try {
				//re-initialize the manager when this server has not registered yet.
				if ((registrationMap.isEmpty() || !registrationMap.containsKey(serverId))) {
					// Runs before token validation, so an unknown server id causes
					// initPDFServiceManager to run on every one of its convert requests.
					serviceMgr.initPDFServiceManager();
				}
				
				// A PDFgCryptoException here becomes SERVER_AUTH_FAILED; a PDFConversionException
				// instead reaches the outer catch and carries its own status code.
				serviceMgr.validateAuthToken(serverId, authToken);
			}
			catch (PDFgCryptoException e) {
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "SERVER_AUTH_FAILED");
				return;
			}

			conversion_data = req.getParameter(CONVERSION_REQUEST);
			if (conversion_data == null) {
				throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST, "NO_CONVERSIONDATA");
			}
			
			// The parameter is in seconds, so "30" becomes 30000 ms; without it, the manager's
			// configured timeout is used unchanged.
			long waitingQ_timeout = serviceMgr.getServiceMgrSettings().getTimeout(); //default timeout value
			String wq_timeout = req.getParameter(CONV_TIMEOUT);
			
			if (wq_timeout != null) {
				try {
					//convert to millisecs
					waitingQ_timeout = Long.parseLong(wq_timeout)*1000;
				} catch (NumberFormatException parseException) {
					throw new PDFConversionException(HttpServletResponse.SC_BAD_REQUEST,
							"Received invalid conversion timeout value from server.");
				}
			}
					
			try {
				//add the task to the waiting Q for processing and wait on the task.
				CFPDFgWaitingQManager waitingQMgr = CFPDFgWaitingQManager.getWaitingQInstance();
				
				if (waitingQMgr == null) {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
				
				// The response is handed to the task, so the queue's worker writes the PDF output;
				// a full queue surfaces as IllegalStateException below.
				CFPDFgWaitingQManager.ConversionTask task = waitingQMgr.addTask(conversion_data, resp, waitingQ_timeout);
				
				// wait returns only on a notify on this task, an interrupt or a spurious wakeup,
				// so the loop rechecks isDone each time.
				synchronized (task) {
				
					try {
						while (!task.isDone())
							task.wait();
					} catch (InterruptedException e) {
						resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
				}
				
				// On success the task has already written the body, so nothing more is sent here.
				if (!task.isConversionSuccess()) {
					resp.sendError(task.getErrorCode(), task.getErrorMsg());
				}

			} catch (IllegalStateException se) {
				//the waiting queue could not accept the task.
				CFPDFGLoggingService.log(Level.WARNING, "Service manager has reached the max limit.");
				CFPDFGLoggingService.logRequestInfo(conversion_data);
				// HttpServletResponse has no constant for 429 Too Many Requests, so the literal is
				// used.
				resp.sendError(429, "SERVICEMGR_BUSY");
				return;
			}
		} catch (PDFConversionException e) {
			// The exception supplies the HTTP status, e.g. 400 with NO_CONVERSIONDATA when the
			// conversionrequest parameter is absent.
			CFPDFGLoggingService.log(Level.WARNING,
					"PDF conversion failed with exception. Reason : " + e.getDescription());
			resp.sendError(e.getErrorCode(), e.getDescription());
			return;
		}
	}
	
	public static String getServletPath() {
		
		return pdfgServletRoot;
	}
	
	private void setServletPath() {
		
		pdfgServletRoot = getServletContext().getRealPath("/");
		
		// Ensures callers can append file names directly, e.g. "/opt/app" becomes "/opt/app/".
		if (pdfgServletRoot.endsWith(File.separator) == false) {
			pdfgServletRoot +=  File.separator;
		}
	}
	
	/**
	 * Only PDFConversionException is caught, and it leaves initStatus false and stores its
	 * description for the 500 replies.
	 */
	public void init() throws ServletException {
	
		try {
			setServletPath();
			registrationMap = new ConcurrentHashMap<String, Boolean>();
			// The manager is given this servlet, and it is initialized before the session id map
			// is populated.
			serviceMgr = new CFPDFGRemoteServiceManager(this);
			serviceMgr.initPDFServiceManager();
			
			CFPDFgCryptoHelper.populateSessionIdMap();
			initStatus = true;
			
		} catch (PDFConversionException convEx) {
			 initStatus = false;
			 initErrorMsg = convEx.getDescription();
			 CFPDFGLoggingService.log(Level.SEVERE, initErrorMsg);
		}
	}
	
	@Override
	public void destroy() {
		
		// Clearing the field after shutdown keeps a second destroy call from shutting down again.
		if (serviceMgr != null) {
 			serviceMgr.shutdown();
 			serviceMgr = null;
		}
		
		super.destroy();
	}
	
	/**
	 * Package-private access to the same static root that getServletPath returns.
	 */
	String getPdfgServletRoot() {
		return pdfgServletRoot;
	}
}
