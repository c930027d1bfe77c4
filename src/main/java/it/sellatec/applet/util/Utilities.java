/*
 * Static helpers: one renders a byte array as text through IAIK's Util.toString with an empty
 * string as its second argument, and a private logger prefixes messages with [Utilities].
 */
package it.sellatec.applet.util;

import iaik.utils.Util;

import it.sellatec.applet.SaveOutput;

public class Utilities 
{
  //============================================================================
  //   Dichiarazione costanti private di classe
  //============================================================================
  private static final String PKG_NAME = "[Utilities]";

  public static String toHexString(byte[] bytes)
  {
    return Util.toString(bytes, "");
  }
  
  private static void print(String str)
  {
    SaveOutput.println(PKG_NAME+str);
  }
}
