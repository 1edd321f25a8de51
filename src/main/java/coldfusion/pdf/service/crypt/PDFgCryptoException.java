package coldfusion.pdf.service.crypt;

import coldfusion.pdf.service.PDFConversionException;

import javax.servlet.http.HttpServletResponse;

/**
 * A registration or authentication failure; it is a PDFConversionException with the code 500.
 */
public class PDFgCryptoException extends PDFConversionException {

	private static final long serialVersionUID = 1L;

	public PDFgCryptoException(String description, Throwable cause) {
		super(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, description);
		initCause(cause);
	}
}
