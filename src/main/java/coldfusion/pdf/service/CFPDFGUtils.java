package coldfusion.pdf.service;

/**
 * Class having utility functions for CFPDFGService.
 *
 */
public final  class CFPDFGUtils {

    /**
     * Returns if system is a windows OS
     *
     * @return
     */
    public static boolean isWindows() {
        // File.separator is "\\" only on Windows, so the separator serves as the OS check.
        return java.io.File.separator.equals("\\");
    }

    /**
     * Get the system font path. 
     * return null if font path not found
     *
     * @return
     */
    public static String getSystemFontPath() {
        if (java.io.File.separator.equals("\\")) {
            String systemPath = System.getenv("SystemRoot");
            // The Fonts folder under SystemRoot is returned only if it exists on disk.
            if (new java.io.File(systemPath + "\\Fonts").exists()) {
                return systemPath + "\\Fonts";
            }
        } else {
            java.io.File f = null;
            // Tried before /usr/local/share/fonts; the first existing one wins.
            f = new java.io.File("/usr/share/fonts");
            if (f.exists()) {
                return f.getAbsolutePath();
            }

            f = new java.io.File("/usr/local/share/fonts");
            if (f.exists()) {
                return f.getAbsolutePath();
            }
        }
        // Null is also returned on Windows when the Fonts folder is absent, so callers must handle
        // null.
        return null;
    }

    public static String buildTerminateRequest() { 
        StringBuffer terminateData = new StringBuffer(); 
        terminateData.append("<PDFConversion><PDFOperation name='Terminate'>"); 
        terminateData.append("</PDFOperation></PDFConversion>"); 
        return terminateData.toString(); 
    } 

    /**
     * Builds the service manager request. 
     *
     * @param serviceMgrSettings
     *            the settings of the service manager
     * @return the request string
     */
    public static String buildInitPDFServiceRequest(
            CFPDFGServiceManagerSettings serviceMgrSettings) {
        StringBuffer initData = new StringBuffer();
        initData.append("<PDFConversion><PDFOperation name='InitialisePDF'>");
        // Each font path is added only when non-null, in the order CustomerFont, AdobeFont,
        // SystemFont.
        if (serviceMgrSettings.getUserFontPath() != null) {
            addSettingNode(initData, "CustomerFont",
                    serviceMgrSettings.getUserFontPath());
        }

        if (serviceMgrSettings.getAdobeFontPath() != null) {
            addSettingNode(initData, "AdobeFont",
                    serviceMgrSettings.getAdobeFontPath());
        }

        if (serviceMgrSettings.getSystemFontPath() != null) {
            addSettingNode(initData, "SystemFont",
                    serviceMgrSettings.getSystemFontPath());
        }

        initData.append("</PDFOperation></PDFConversion>");
        return initData.toString();
    }

    /**
     * Add Settings Node
     * @param data
     * @param setting
     * @param value
     */
    private static void addSettingNode(StringBuffer data, String setting,String value) {
        // Example: ("SystemFont", "/usr/share/fonts") appends <Setting name='SystemFont'
        // value='/usr/share/fonts'/>.
        data.append("<Setting name='" + setting + "' value='");
        data.append(value);
        data.append("'/>");
    }

    /**
     * Utility to get the Process id of the process
     * @return returns the pid of the process, or 0 if it cannot be determined
     */
    public static int getPID() {

        try {
            // The name is split at '@' and the leading part is parsed, e.g. "4312@host" gives
            // 4312; any exception, such as a non-numeric prefix, yields 0.
            String processName=java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
            return Integer.parseInt(processName.split("@")[0]);
        } catch (Exception e) {}
        return 0;
    }
	
}
