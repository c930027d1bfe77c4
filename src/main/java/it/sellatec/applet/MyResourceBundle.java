package it.sellatec.applet;

import java.io.IOException;
import java.util.Properties;

/**
 *
 * This class manage resource data 
 */
public class MyResourceBundle {

  /**
   *  Internal storage area
   */
  private Properties props = null;

  /**
   *  Class constructor. Load data from the resource file
   */
  protected MyResourceBundle(String baseName) throws IOException {
     this.props = new Properties();    
     trace("load ..." + baseName);
             
        // The resource is resolved relative to this class's package unless baseName starts with a
        // slash; a missing resource reaches load as null rather than as an IOException.
        try (java.io.InputStream in = getClass().getResourceAsStream(baseName)) {
            this.props.load(in);
        }
    
  }

  /**
   *  Get a resource bundle using the specified file name.
   */

  public static MyResourceBundle load(String baseName) throws IOException{   
        return new MyResourceBundle(baseName);
  }


  /**
   *  Get an object from the bundle by its key.
   */
  public String getString(String key) {
      trace("getting key ..." + key);
      // Returns null when the key is absent, so callers must handle a missing message.
      return this.props.getProperty(key,null);
  }

  private void trace(String m){
    System.out.println("[MyResourceBundle] " +m);
  }


}
