/*
 * Exception carrying an XML error text and message that maps a pair of error codes to a
 * PostMessages code and text. Post code 10999 is checked first and wins whatever the XML code is;
 * otherwise XML codes 10100, 3 and 11 each get their own code, and anything else falls to
 * ERROR_CA_OTHER.
 */
package it.sellatec.applet;

public class XmlMessages extends Exception {
    
  public XmlMessages(int postErrCode, String xmlMsg, int xmlErrCode, String xmlString)
  {
    super(xmlString);
    xmlCode  = xmlErrCode;
    this.xmlMsg = xmlMsg;
    switch(postErrCode)
    {
      case 10999:
        postErrorCode = PostMessages.ERROR_CA_10999;
        postMsg = PostMessages.errorString(postErrorCode, true);
        return;
    }
    switch(xmlErrCode)
    {
      case 10100:
        postErrorCode = PostMessages.ERROR_CA_10100;
        postMsg = PostMessages.errorString(postErrorCode, true);
        return;
      case 3:
        postErrorCode = PostMessages.ERROR_CA_00003;
        postMsg = PostMessages.errorString(postErrorCode, true);
        return;
      case 11:
        postErrorCode = PostMessages.ERROR_CA_00011;
        postMsg = PostMessages.errorString(postErrorCode, true);
        return;
      default:
        postErrorCode = PostMessages.ERROR_CA_OTHER;
        // Post code 500 with XML code 7 gives the OTHER text followed by " 500-7".
        postMsg = PostMessages.errorString(postErrorCode, true) + " " +
              Integer.toString(postErrCode) + "-" + Integer.toString(xmlErrCode);
    }
  }  
  /**
   * Field initializers run before the constructor body, so these defaults are overwritten by it
   * even though they are declared after it.
   */
  private int xmlCode       = 0;
  private String xmlMsg     = null;
  private int postErrorCode = PostMessages.ERROR_NONE;
  private String postMsg    = null;
  private String ctx        = null;
  
  public String getMsg() {
    // A context set through setCtx goes on its own line above the mapped text.
    if (ctx==null) return postMsg;
    else return new StringBuffer().append(ctx).append("\n").append(postMsg).toString();
  }
  public int getPostErrCode()
  {
    return postErrorCode;
  }
  public void setCtx(String ctx) {
    this.ctx = ctx;
  }
}
