package it.sellatec.applet;

/**
 * Provides operations on API errors.
 */
public class ApiMessages  {
    
    // API error messages.
    private static MyResourceBundle errDict;

    /**
     * Retrive error message associated to an error code.
     * @param errorCode the error code.
     * @param fallback the fallback string.
     * @return the error message.
     */
    public static String getMsg ( int errorCode, String fallback ) {
        
        // Returns null for code 0, the dictionary text for a known code, or a fallback when the
        // lookup throws NullPointerException.
        String s = null;
        
        if ( errorCode == 0 ) {
            return null;
        }
        
        try {
            s = errDict.getString( Integer.toString( errorCode ) );
        } catch (NullPointerException nptEx) {
            if (fallback != null) {
                s = fallback;
            } else {
                // With no fallback, code 42 yields "General runtime error: 42".
                s = new StringBuffer("General runtime error: ").append(errorCode).toString();
            }
        }
        return s;
    }
    
    /**
     * Set the dictionary of API error messages.
     * @param dict the dictionary.
     */
    public static void setDict(MyResourceBundle dict) {
        errDict = dict;
    }
}
