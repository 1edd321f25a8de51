/*
 * Holds the settings for rendering one page URL: four margins, page width and height, bookmark and
 * header flags, orientation, base URL and output file path, each read and written through a plain
 * getter and setter.
 */
package coldfusion.pdf.service;

public final class CFPDFSettings {
	
	/**
	 * These defaults are copied into each new instance's fields when it is created, so changing
	 * one here affects only instances built afterwards.
	 */
	private static double DEFAULT_LEFTMARGIN = 10.0;
    private static double DEFAULT_RIGHTMARGIN = 10.0;
    private static double DEFAULT_TOPMARGIN = 25.0;
    private static double DEFAULT_BOTTOMMARGIN = 63.0;
    private static int DEFAULT_PAGEWIDTH = 612;
    private static int DEFAULT_PAGEHEIGHT = 792;
    private double leftMargin = DEFAULT_LEFTMARGIN;
    private double rightMargin = DEFAULT_RIGHTMARGIN;
    private double topMargin = DEFAULT_TOPMARGIN;
    private double bottomMargin = DEFAULT_BOTTOMMARGIN;
    private int pageWidth = DEFAULT_PAGEWIDTH;
    private int pageHeight = DEFAULT_PAGEHEIGHT;
    /**
     * The two flags start false, and every String field except pageURL starts null until its
     * setter is called.
     */
    private boolean isBookMark;
    private boolean isShowHeader;
    private String orientation;
    private String pageURL;
    private String baseURL;
    private String outputFile;
    
    /**
     * Only the page URL is set here; all other fields keep their defaults until a setter changes
     * them.
     */
    public CFPDFSettings(String URL)
    {
    	pageURL = URL;
    }
    
	public void setLeftMargin(double leftMargin) {
		this.leftMargin = leftMargin;
	}
	public double getLeftMargin() {
		return leftMargin;
	}
	
	public void setTopMargin(double topMargin) {
		this.topMargin = topMargin;
	}
	public double getTopMargin() {
		return topMargin;
	}
	
	public void setRightMargin(double rightMargin) {
		this.rightMargin = rightMargin;
	}
	public double getRightMargin() {
		return rightMargin;
	}
	
	public void setBottomMargin(double bottomMargin) {
		this.bottomMargin = bottomMargin;
	}
	public double getBottomMargin() {
		return bottomMargin;
	}
	/**
	 * Values are stored exactly as given, so zero or negative sizes pass through unchanged.
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
	public int getPageWidth() {
		return pageWidth;
	}
	
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}
	public int getPageHeight() {
		return pageHeight;
	}
	
	public void setBookMark(boolean isBookMark) {
		this.isBookMark = isBookMark;
	}
	public boolean isBookMark() {
		return isBookMark;
	}
	
	public void setShowHeader(boolean isShowHeader) {
		this.isShowHeader = isShowHeader;
	}
	public boolean isShowHeader() {
		return isShowHeader;
	}
	
	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}
	public String getOrientation() {
		return orientation;
	}
	
	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}
	public String getBaseURL() {
		return baseURL;
	}
	
	public void setPageURL(String pageURL) {
		this.pageURL = pageURL;
	}
	public String getPageURL() {
		return pageURL;
	}
	
	public void setOutputFile(String outputFile) {
		this.outputFile = outputFile;
	}
	public String getOutputFile() {
		return outputFile;
	}
	
}
