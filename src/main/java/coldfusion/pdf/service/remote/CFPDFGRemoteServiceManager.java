package coldfusion.pdf.service.remote;

import coldfusion.pdf.service.CFPDFGService;
import coldfusion.pdf.service.CFPDFGServiceManager;
import coldfusion.pdf.service.CFPDFGServiceManagerSettings;
import coldfusion.pdf.service.CFPDFGUtils;
import coldfusion.pdf.service.PDFConversionException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.IntConsumer;

import javax.servlet.http.HttpServletResponse;

/**
 * The service manager of PDFGServlet: its settings come from the servlet's init-params, and the
 * converters and the log live under the servlet root.
 */
public class CFPDFGRemoteServiceManager extends CFPDFGServiceManager {

	private static final String LOG_FILE = "logs" + File.separator + "pdfgservice.log";

	private PDFGServlet servlet;

	/**
	 * Applies each setting that is given as an init-param of the servlet; a number that does not
	 * parse fails the start like an invalid setting.
	 */
	public CFPDFGRemoteServiceManager(PDFGServlet servlet) throws PDFConversionException {
		this.servlet = servlet;
		applyIntParam(CFPDFGServiceManagerSettings.MIN_SERVICE, serviceMgrSettings::setMinPDFGService);
		applyIntParam(CFPDFGServiceManagerSettings.MAX_SERVICE, serviceMgrSettings::setMaxPDFGService);
		applyIntParam(CFPDFGServiceManagerSettings.IDLE_TIMEOUT, serviceMgrSettings::setIdlePDFGServiceTimeout);
		applyIntParam(CFPDFGServiceManagerSettings.MAX_PDFCONVERSION, serviceMgrSettings::setMaxPDFConversionForService);
		applyIntParam(CFPDFGServiceManagerSettings.START_SCAN_PORT, serviceMgrSettings::setStartScanPort);
		applyIntParam(CFPDFGServiceManagerSettings.END_SCAN_PORT, serviceMgrSettings::setEndScanPort);
		applyIntParam(CFPDFGServiceManagerSettings.WAITING_QUEUE_SIZE, serviceMgrSettings::setWaitingQSize);
		applyIntParam(CFPDFGServiceManagerSettings.TIMEOUT, serviceMgrSettings::setTimeout);
		if (getParam(CFPDFGServiceManagerSettings.USER_FONT_PATH) != null)
			serviceMgrSettings.setUserFontPath(getParam(CFPDFGServiceManagerSettings.USER_FONT_PATH));
		if (Boolean.parseBoolean(getParam(CFPDFGServiceManagerSettings.ENABLE_LOGGING)))
			serviceMgrSettings.setLoggingEnabled();
		if (getParam(CFPDFGServiceManagerSettings.MAX_MEMORY_USAGE) != null)
			serviceMgrSettings.setMaxMemUsage(getParam(CFPDFGServiceManagerSettings.MAX_MEMORY_USAGE));
		serviceMgrSettings.setSystemFontPath(CFPDFGUtils.getSystemFontPath());
	}

	private String getParam(String name) {
		String value = servlet.getInitParameter(name);
		return value == null ? null : value.trim();
	}

	private void applyIntParam(String name, IntConsumer setter) throws PDFConversionException {
		String value = getParam(name);
		if (value == null)
			return;
		try {
			setter.accept(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Invalid " + name + " setting: " + value);
		}
	}

	/**
	 * The converters and sessionId.json live in the servlet root's Resources/bin.
	 */
	@Override
	protected String getServiceExecPath() {
		return servlet.getPdfgServletRoot() + "Resources" + File.separator + "bin";
	}

	/**
	 * The log file under the servlet root; its folder is made here, since the logging service
	 * only creates the file.
	 */
	@Override
	protected String getLogFilePath() {
		File logFile = new File(servlet.getPdfgServletRoot() + LOG_FILE);
		logFile.getParentFile().mkdirs();
		return logFile.getPath();
	}

	/**
	 * The converter writes the PDF to the file named by the OutputFile setting; on success that
	 * file is sent to the calling server. The file is deleted either way.
	 */
	@Override
	public boolean convertToPDF(String pdfSettingsData, HttpServletResponse response, CFPDFGService service, long timeout) throws PDFConversionException {
		File outputFile = null;
		try {
			outputFile = File.createTempFile("pdfg", ".pdf");
			String requestData = pdfSettingsData.replace("</PDFOperation>",
					"<Setting name='OutputFile' value='" + outputFile.getAbsolutePath() + "'/></PDFOperation>");
			if (!doConvert(requestData, service, timeout))
				return false;
			response.setContentType("application/pdf");
			response.setContentLengthLong(outputFile.length());
			Files.copy(outputFile.toPath(), response.getOutputStream());
			return true;
		} catch (IOException e) {
			throw new PDFConversionException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "ERROR_PDF_CONVERSION");
		} finally {
			if (outputFile != null)
				outputFile.delete();
		}
	}
}
