/*
 * Checks the URL that the logging service takes out of a conversion request for its log lines.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CFPDFGLoggingServiceTest {

	@Test
	void theLoggedURLIsTheSourceURLSettingQuoted() {
		// The value comes back inside its single quotes with &amp; left as written, and the
		// OutputFile setting after it is not taken.
		assertEquals("'http://127.0.0.1:8000/a?b=c&amp;d=e'", CFPDFGLoggingService.getURLFromRequestData(
				"<PDFConversion><PDFOperation name='ConvertToPDF'><Setting name='SourceURL' value='http://127.0.0.1:8000/a?b=c&amp;d=e'/>"
				+ "<Setting name='OutputFile' value='/tmp/pdfg1.pdf'/></PDFOperation></PDFConversion>"));
		// A request with no SourceURL setting gives null.
		assertNull(CFPDFGLoggingService.getURLFromRequestData(
				"<PDFConversion><PDFOperation name='ConvertToPDF'></PDFOperation></PDFConversion>"));
	}
}
