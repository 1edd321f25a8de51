package coldfusion.pdf.service;

/**
 * A failed step of the PDF service: the error code is the HTTP status sent to the calling server,
 * and the description is the reason (mostly a key of CFPDFGErrorCodes).
 */
public class PDFConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	private int errorCode;
	private String description;

	public PDFConversionException(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
		this.description = description;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getDescription() {
		return description;
	}
}
