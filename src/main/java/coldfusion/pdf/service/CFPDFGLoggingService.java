package coldfusion.pdf.service;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Logging methods for the CFPDFG Server. */
public class CFPDFGLoggingService {
	private static FileHandler fileTxt;
	private static CFPDFGLogFormatter formatterTxt;
	private static Logger logger;
	private static String logFileDir;

	/** Requested size of each log within a group. */
	public static final int FILE_SIZE = 25 * 1024 * 1024;

	/** Requested number of logs in a group (max). */
	private static final int FILE_ROTATION_COUNT = 10;

	/**
	 * Initializes the logging service. Creates the log file if it does not
	 * exist yet.
	 * 
	 * @param logFilePath The absolute path for a log file location.
	 * @return true if successful, false otherwise.
	 * @throws IOException
	 */
	static boolean setup(String logFilePath) throws IOException {
		// The file handler is set up once per start; initializing the manager again keeps it.
		if (fileTxt != null) {
			return true;
		}
		logger = Logger.getLogger(CFPDFGLoggingService.class.getName());
		logger.setUseParentHandlers(false);
		File f = new File(logFilePath);
		if (!f.exists()) {
			if (!f.createNewFile()){
				return false;
			}
		}
		logFileDir = f.getParent();

		// Append to existing log files, rotating by size and count.
		fileTxt = new FileHandler(logFilePath, FILE_SIZE, FILE_ROTATION_COUNT, true);

		// Create a simple formatter
		formatterTxt = new CFPDFGLogFormatter();
		fileTxt.setFormatter(formatterTxt);
		logger.addHandler(fileTxt);
		return true;
	}
	/**
	 * Logs a message prefixed with the current thread name.
	 * @param level
	 * @param msg
	 */
	public static void log(Level level, String msg) {
		if (logger != null) {
			logger.log(level, "[" + Thread.currentThread().getName() + "] " + msg);
		}
	}

	/**
	 * Log the incoming URL
	 * @param requestData
	 */
	public static void logRequestInfo(String requestData) {
		if (logger != null) {
			logger.log(Level.INFO, "[" + Thread.currentThread().getName() + "] " +
					getURLFromRequestData(requestData));
		}
	}

	/**
	 * Log with pdfg service info
	 * @param msg
	 * @param servicePort
	 */
	public static void logWithServiceInfo(String msg, int servicePort) {
		if (logger != null) {
			logger.log(Level.INFO, "[" + Thread.currentThread().getName() + "] Service [" +
					servicePort + "]: " + msg);
		}
	}

	/**
	 * Extract SourceURL attribute from PDF settings
	 * @param requestData
	 * @return Source Url; null if it is not set
	 */
	static String getURLFromRequestData(String requestData) {
		if (requestData.contains("SourceURL")) {
			String tmp = requestData.substring(requestData.indexOf("SourceURL"));
			tmp = tmp.substring(tmp.indexOf("=") + 1, tmp.indexOf(">") - 1);
			return tmp;
		}
		return null;
	}
	/**
	 * Closes the file handler.
	 */
	public static void close() {
		// Only when logging has been set up.
		if (fileTxt != null) {
			logger.removeHandler(fileTxt);
			fileTxt.close();
			fileTxt = null;
		}	
	}

	/**
	 * Extract SourceURL attribute from PDFSettings
	 * @param pdfSettingsData
	 * @return Url; null if not sure
	 */
	private static String getURL(String pdfSettingsData) {
		try {
			DocumentBuilder db = PDFgParserUtils.createSecureDocumentBuilderFactory().newDocumentBuilder();
			Document dom = db.parse(new InputSource(new ByteArrayInputStream(pdfSettingsData.getBytes())));
			NodeList settingNodes = dom.getElementsByTagName("Setting");		
			for(int i = 0 ; i < settingNodes.getLength();i++) {
				Node settingNode = settingNodes.item(i);
				NamedNodeMap attribs = settingNode.getAttributes();
				for (int j = 0; j < attribs.getLength(); j++) {
					Attr attribute = (Attr) attribs.item(j);
					if(attribute.getName().equals("name")) {
						if(attribute.getValue().equals("SourceURL")) {
							j++;
							attribute = (Attr) attribs.item(j);
							if(attribute.getName().equals("value")) {
								return attribute.getValue();
							}
						}
					}				
				}
			}
		} catch(Exception e) {
			return  null;
		}
		return null;
	}

	/**
	 * Fetches the URL content
	 * @param pdfSettingsData
	 * @return Url content; null if the URL cannot be found in the PDF settings or cannot be read.
	 */
	private static String getURLContent(String pdfSettingsData) {
		String url = getURL(pdfSettingsData);
		if(url == null) {
			return null;
		}
		try (InputStream in = new URL(url).openStream()) {
			StringBuffer sb = new StringBuffer();

			int byteRead, i;
			byte[] buffer = new byte[256];
			while (true) {
				byteRead = in.read(buffer);
				if (byteRead == -1) {
					break;
				}
				for (i = 0; i < byteRead; i++) {
					sb.append((char) buffer[i]);
				}
			}
			return sb.toString();
		}catch(Exception e) {

		}
		return null;
	}

	/**
	 * Generate request dump file in case of crashes
	 * @param pdfSettingsData
	 * @return filePath to the dump file
	 */
	static String generateRequestDumpFile(String pdfSettingsData) {
		String reqHTML = getURLContent(pdfSettingsData);
		if(reqHTML == null) {
			reqHTML = getURL(pdfSettingsData);
		}
		String fileName = "PDFG_CRASHLOG_" + System.currentTimeMillis() + ".log";
		StringBuffer dumpContent = new StringBuffer();
		Date date = new Date();
		dumpContent.append(date);
		dumpContent.append("\n");
		dumpContent.append("\n PDF Conversion Request : " + pdfSettingsData);
		dumpContent.append("\n");
		dumpContent.append("HTML Content to Convert \n");
		dumpContent.append(reqHTML);
		File f = new File(logFileDir + File.separator + fileName);
		FileOutputStream outFile = null;
		try {
			if (!f.exists()) {
				if (!f.createNewFile()){
					return null;
				}
			}
			outFile = new FileOutputStream(f);
			outFile.write(dumpContent.toString().getBytes());
			outFile.flush();
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			return null;
		} finally  {
			if(outFile != null) {
				try {
					outFile.close();
				} catch (IOException e) {
				}
			}
		}		
		try {
			return f.getCanonicalPath();
		} catch(IOException e) {
			return f.getAbsolutePath();
		}
	}

}
