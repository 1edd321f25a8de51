package coldfusion.pdf.service;

import static coldfusion.pdf.service.PDFGServletHarness.get;
import static coldfusion.pdf.service.PDFGServletHarness.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.pdf.service.PDFGServletHarness.Answer;
import coldfusion.pdf.service.remote.PDFGServlet;

import java.net.ConnectException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * A start whose init-params break a rule of the settings fails, and the servlet tells why.
 */
class PDFGServletSettingsTest {

	/**
	 * Starts with init-params that keep every rule, since the settings outlive each start, but for
	 * the given names and values.
	 */
	private static PDFGServlet start(String... nameValues) throws Exception {
		Map<String, String> params = new HashMap<String, String>(Map.of("minService", "1", "maxService", "2",
				"startScanPort", "1600", "endScanPort", "1650", "idlePDFGServiceTimeout", "600000",
				"maxPDFConversionForService", "1000", "timeout", "300", "waitingQueueSize", "10"));
		for (int i = 0; i < nameValues.length; i += 2)
			params.put(nameValues[i], nameValues[i + 1]);
		return PDFGServletHarness.start(params);
	}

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
		PDFGServlet servlet = start(name, value);

		Answer verify = get(servlet, "/PDFgServlet/verify");
		assertEquals(500, verify.status);
		assertTrue(verify.message.startsWith(reason), verify.message);
		Answer register = post(servlet, "action", "register", "serverid", "cf");
		assertEquals(500, register.status);
		assertEquals(verify.message, register.message);
	}

	@Test
	void aFailedStartStopsTheConvertersItLaunchedAndIsDestroyedCleanly() throws Exception {
		// Three converters and two ports: the third finds none, and the pool is not made.
		PDFGServlet noPort = start("minService", "3", "maxService", "3", "endScanPort", "1601");
		assertEquals("NO_PORT_AVAILABLE", get(noPort, "/PDFgServlet/verify").message);
		for (int port : new int[] { 1600, 1601 })
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
		noPort.destroy();

		// A converter that fails its initialization: the pool is made, but no executor.
		start("userFontPath", "/no/such/fonts").destroy();
	}
}
