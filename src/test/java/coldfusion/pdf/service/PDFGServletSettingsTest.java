package coldfusion.pdf.service;

import static coldfusion.pdf.service.PDFGServletHarness.get;
import static coldfusion.pdf.service.PDFGServletHarness.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.service.PDFGServletHarness.Answer;
import coldfusion.pdf.service.remote.PDFGServlet;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A start whose init-params break a rule of the settings fails, and the servlet tells why.
 */
class PDFGServletSettingsTest {

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
			"minService | -1 | Invalid minimum service setting.",
			"maxService | 0 | Invalid maximum service setting.",
			"minService | 3 | Invalid minimum and maximum service setting.",
			"startScanPort | 1650 | Invalid port range",
			"idlePDFGServiceTimeout | -1 | Invalid idle service timeout.",
			"maxPDFConversionForService | 0 | Invalid max PDF conversion count.",
			"timeout | 0 | WaitingQTimeout should not be less than or equals to 0",
			"waitingQueueSize | -1 | Invalid waitingQ size setting." })
	void anInvalidSettingFailsTheStartWithItsReason(String name, String value, String reason) throws Exception {
		// Every other rule holds, since the settings outlive each start.
		Map<String, String> params = new HashMap<String, String>(Map.of("minService", "1", "maxService", "2",
				"startScanPort", "1600", "endScanPort", "1650", "idlePDFGServiceTimeout", "600000",
				"maxPDFConversionForService", "1000", "timeout", "300", "waitingQueueSize", "10"));
		params.put(name, value);
		PDFGServlet servlet = PDFGServletHarness.start(params);

		Answer verify = get(servlet, "/PDFgServlet/verify");
		assertEquals(500, verify.status);
		assertTrue(verify.message.startsWith(reason), verify.message);
		Answer register = post(servlet, "action", "register", "serverid", "cf");
		assertEquals(500, register.status);
		assertEquals(verify.message, register.message);
	}
}
