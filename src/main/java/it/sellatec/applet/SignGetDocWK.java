package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

/* ================================================================================
 * Class to read in background the data to sign.
 * If selected document is a URL, then download it from the WEB.
 * If it is a file, then copy it.
 * Otherwise the data is saved in a temporary file.
 */
public class SignGetDocWK extends Thread
{
   private ActApplet parentApplet      = null;                                        // parentApplet, reference to current ActApplet instance

   public SignGetDocWK(ActApplet parentApplet)
   {this.parentApplet = parentApplet;
   }

   public void run() {                                                                // thread execution : seek and load document in background
      // isWorking() is already true before start(), because the field starts true. It turns false
      // only after run() finishes, on success or failure.
      working = true;
      trace ("run ..." + working);
      try {
          String src    = parentApplet.getSignDataSource();                           // type of input source (from file, from URL or from data)
          String target = parentApplet.getSignDataArgs();                             // document for signature : it is the URL, the file selected or the data

          if (src.equalsIgnoreCase("URL")) {                                          // RETRIEVE DOCUMENT FROM URL
             trace ("parsing URL " + target);
             URL theURL  = new URL(target);
             String file = theURL.getPath();                                          // getPath() returns the path of the URL without its query arguments
             trace ("parsed URL file " + file);
             // The suffix comes from the last name of the path, e.g. "/docs/a.pdf" gives ".pdf".
             extfile     = suffix(file);
             tmpfile     = saveToFile(getFile(target), extfile);                      // saving document
          }
          else if (src.equalsIgnoreCase("Hash")) {                                    // CONVERT URLDECODED DATA IN TMPFILE
             extfile = ".txt";
             trace ("URLdecoding data to be signed " + target);
             // The one-argument decode uses the platform default charset. '+' becomes a space and
             // %XX sequences become characters.
             String data = URLDecoder.decode(target);
             trace ("URLdecoded  data to be signed " + data);
             tmpfile = saveToFile(data, extfile);                                     // saving data
          }
          else if (src.equalsIgnoreCase("File")) {                                    // USE SELECTED FILE
             trace ("selected file " + target);
             extfile = suffix(target);
             tmpfile = saveToFile(new FileInputStream(target), extfile);
          }
          else if (src.equalsIgnoreCase("Binary")) {                                  // CONVERT DATA IN TMPFILE
             extfile = ".txt";
             trace ("Binary data to be signed " + target);
             tmpfile = saveToFile(target, extfile);                                   // saving data
          }
          else {                                                                      // CONVERT UTF8 URLDECODED DATA IN TMPFILE
             extfile = ".txt";
             trace ("URLdecoding data to be signed " + target);
             String data = URLDecoder.decode(URLEncoder.encode(target,"UTF-8"),"UTF-8");
             trace ("URLdecoded  data to be signed " + data);
             tmpfile = saveToFile(data, extfile);                                     // saving data
          }
      }
      catch (ConnectException e) {                                                    // error network unreacheable
         if (SaveOutput.isLogginActive()) e.printStackTrace();
         trace("URLException : " + e.getMessage());
         abort_operation = true;
         errorMsg = ActApplet.dictionary.getString("Sign.error.connection");
      }
      catch (MalformedURLException e) {                                               // error URL
         if (SaveOutput.isLogginActive()) e.printStackTrace();
         trace("URLException : " + e.getMessage());
         abort_operation = true;
         errorMsg = ActApplet.dictionary.getString("Sign.error.malformedURL");
         errorMsg += " " + e.getMessage();
      }
      catch (IOException e) {                                                         // error I/O
         if (SaveOutput.isLogginActive()) e.printStackTrace();
         trace("IOException : " + e.getMessage());
         abort_operation = true;
         errorMsg = ActApplet.dictionary.getString("Sign.error.connection");
      }
      catch (CapiException e) {                                                       // error CAPI
         if (SaveOutput.isLogginActive()) e.printStackTrace();
         trace("Capi " + e.getErrorCode() + ": " + e.getMessage());
         abort_operation = true;
         errorMsg = ApiMessages.getMsg(e.getErrorCode(), e.getMessage());
      }
      catch (Exception e) {                                                           // error Generic
         if (SaveOutput.isLogginActive()) e.printStackTrace();
         trace("Exception : " + e.getMessage());
         abort_operation = true;
         errorMsg = e.getMessage();
      }
      // Callers should read hasError(), msgError() and tmpDataFile() only after this point. Until
      // then tmpfile and errorMsg may still be null.
      working = false;
      trace ("run ..." + working);
      if (abort_operation == true) return;
      else        trace ("saved data to file " + tmpfile.toString());               // tmpfile is the File with the data
      return;
   }

   public boolean isWorking() {
      return working;                                                                // method to test thread working state
   }

   public boolean hasError() {
      return abort_operation;                                                        // method to test errors
   }

   public String msgError() {
      return errorMsg;                                                               // method to get the error message
   }

   public File tmpDataFile() {
      return tmpfile;                                                                // method to get the temporary file containing data to be signed
   }

   public String tmpDataFileExt() {
      return extfile;                                                                // method to get the extension of temporary file containing data to be signed
   }

   // CORE METHODs
   //
   private InputStream getFile(String address) throws ConnectException,
                                                      MalformedURLException,
                                                      IOException
   {trace("retrieving data from URL " + address);
    URL dataURL = new URL(address);
    trace("opening connection to URL " + dataURL);
    URLConnection dataCon = dataURL.openConnection();                                // try to connect
    dataCon.setDoInput(true);
    // Caching is off, so each run downloads the document afresh rather than reusing a cached copy.
    dataCon.setUseCaches(false);
    trace("getting input stream ");
    return dataCon.getInputStream();                                                 // try to get input stream
   }

   /**
    * Everything from the last '.' of the last name in the path, e.g. ".pdf"; "" when that name has
    * no '.'.
    */
   private static String suffix(String path)
   {String name = new File(path).getName();
    return name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.'));
   }

   private File saveToFile(String data, String extfile) throws Exception
   {return saveToFile(new ByteArrayInputStream(Util.getBytes(data)), extfile);
   }

   /**
    * A null stream creates no temp file and returns null. Otherwise the returned file holds every
    * byte read from the stream.
    */
   private File saveToFile(InputStream in, String extfile) throws Exception
   {if (in == null) return null;                                                     // no input stream : return null file
    int BLS        = 1024;                                                           // Block Length for Stream
    File tmpFile   = null;
    BufferedInputStream src= null;
    BufferedOutputStream dst = null;
    FileOutputStream outStream = null;
    byte[] buffer = new byte[BLS];
    try
    {// createTempFile needs a prefix of at least three characters, which "tmp" meets. The suffix is
     // the document extension, e.g. ".pdf", so the copy keeps the same type; a failure here still
     // closes the input stream in the finally block.
     tmpFile = File.createTempFile("tmp", extfile);                                  // create temporary file
     trace("saving to " + tmpFile.toString());
     src = new BufferedInputStream(in,BLS);
     outStream = new FileOutputStream(tmpFile);
     dst = new BufferedOutputStream(outStream,BLS);
     int offset = 0;
     while ((offset = src.read(buffer)) > 0) {
        dst.write(buffer, 0, offset);
     }
     // The finally block closes outStream, not dst. Without this flush, up to BLS bytes still
     // buffered in dst would never reach the file.
     dst.flush();
    }
    catch (Exception e) {
       if (SaveOutput.isLogginActive()) e.printStackTrace();
       trace("Exception : " + e.getMessage());
       throw e;
    }
    finally
    {buffer = null;
     // outStream is null if the file could not be opened. The empty catch absorbs that
     // NullPointerException as well.
     try{outStream.close();}catch(Exception ex){}                                    // deterministic close of output stream
     // The caller's stream, including a URL connection stream, is always closed here, whether the
     // copy succeeds or not.
     try{          in.close();}catch(Exception ex){}                                 // deterministic close of   input stream
    }
    return tmpFile;
   }


   // VARIABLES
   //
   private boolean working = true;                                                   // thread has started and still working
   private File     tmpfile = null;                                                  // file containing temporary data to be signed
   private String   extfile = null;                                                  // extension of the file containing temporary data to be signed
   private String   errorMsg = null;                                                 // error message
   private boolean  abort_operation = false;                                         // thread is aborting signature operation

   private void trace(String mess) {								      // Show an output message on the standard output stream
      SaveOutput.println("[SignGetDocWK]" + mess);
   }

}
