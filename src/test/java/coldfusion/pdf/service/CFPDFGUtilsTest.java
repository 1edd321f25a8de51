/*
 * Checks the InitialisePDF request that CFPDFGUtils builds from the font folders in the shared
 * settings.
 */
package coldfusion.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CFPDFGUtilsTest {

	@Test
	void initRequestNamesTheFontFoldersThatAreSetInTheirOrder() {
		// The settings object is shared, so the paths set here stay set for later code until they
		// are cleared at the end.
		CFPDFGServiceManagerSettings settings = CFPDFGServiceManagerSettings.getServiceMgrSettings();
		settings.setUserFontPath("/fonts/customer");
		settings.setSystemFontPath("/usr/share/fonts");
		assertEquals("<PDFConversion><PDFOperation name='InitialisePDF'>"
				+ "<Setting name='CustomerFont' value='/fonts/customer'/>"
				+ "<Setting name='SystemFont' value='/usr/share/fonts'/>"
				+ "</PDFOperation></PDFConversion>", CFPDFGUtils.buildInitPDFServiceRequest(settings));

		// AdobeFont is set last yet goes between CustomerFont and SystemFont, so the order is
		// fixed by the builder, not by the order of the calls.
		settings.setAdobeFontPath("/fonts/adobe");
		assertEquals("<PDFConversion><PDFOperation name='InitialisePDF'>"
				+ "<Setting name='CustomerFont' value='/fonts/customer'/>"
				+ "<Setting name='AdobeFont' value='/fonts/adobe'/>"
				+ "<Setting name='SystemFont' value='/usr/share/fonts'/>"
				+ "</PDFOperation></PDFConversion>", CFPDFGUtils.buildInitPDFServiceRequest(settings));

		settings.setUserFontPath(null);
		settings.setAdobeFontPath(null);
		settings.setSystemFontPath(null);
		// With no folder set, the operation element is left empty.
		assertEquals("<PDFConversion><PDFOperation name='InitialisePDF'></PDFOperation></PDFConversion>",
				CFPDFGUtils.buildInitPDFServiceRequest(settings));
	}
}
