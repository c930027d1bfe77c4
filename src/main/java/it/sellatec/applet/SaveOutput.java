package it.sellatec.applet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

/**
 * Sostitutito System.out
 *
 */
public class SaveOutput  {

    /**
     * Stampa i messaggi di diagnostica di tutte i programmi che usano questa classe
     */
  private static PrintStream logfile=null;
  private static PrintStream oldStdout;
  private static PrintStream oldStderr;
  private static boolean saveActive=false;

  /**
   * Attiva il redirezione dei messaggi di system.out e system.err
   * @param fileName nome del file di stampa
   */
  public static void start(String fileName) throws IOException,SecurityException
  {

        // Saved only when no log is active, so a second start keeps the original output.
        if(logfile!=null)
        {
          logfile.close();

        }
        else
        {
          oldStdout = System.out;
          oldStderr = System.err;
        }
        File filedaCanc=new File(fileName);
    // Any previous log is deleted so each session starts a fresh file.
    if(filedaCanc.exists())
      filedaCanc.delete();


        logfile= new PrintStream(new BufferedOutputStream(
             new FileOutputStream(fileName)));
    logfile.println("Log activated at " + new Date());

        // Both streams point to the same buffered file; text shows up there only when flushed or
        // closed.
        System.setOut(logfile) ;
        System.setErr(logfile) ;
    saveActive=true;
  }
    private static boolean showMsg=false;
    /**
     * controlla se la modalita full trace e' attivata
     * @return modalità attivazione trace
     */
  public static boolean isTraceOn()
  {
     return showMsg;
  }
    /**
     * attiva la modalita full trace
     */
  public static void setTrace(boolean enable)
  {
     System.out.println("Setting trace :"+ enable);
     showMsg=enable;
  }

    /**
     * controlla se la redirezione e' attivata
     * @return modalità attivazione redirezione
     */
  public static  boolean isLogginActive()
  {

          return saveActive;

  }
    /**
     * Disattiva il redirezione dei messaggi di system.out e system.err
     */
  public static void stop() throws IOException {
        // If start was never called these are null and the logfile access below throws.
        System.setOut(oldStdout);
        System.setErr(oldStderr);
    logfile.println("Log de-activated at " + new Date());
    logfile.close();
    logfile=null;
    saveActive=false;

  }
    /**
     * Stampa la stringa dando l'a capo
     * @param msg stringa
     */
  public static void println(String msg){
      // Messages are dropped unless setTrace(true) was called; the flush makes each one reach the
      // buffered log at once.
      if(!showMsg) return;
      try{
        System.out.println( msg);
        System.out.flush(); // for safety purposes
      } catch(Exception e){
        e.printStackTrace();
      }
  }
  private void trace(String msg){
     println("[SaveOutput]" + msg);
  }
}
