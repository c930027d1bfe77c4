package it.sellatec.applet;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * When started as a thread, run() calls doWork(). When execute() is called with a non-zero type,
 * run() runs swingFunctions() on the event thread.
 */
public abstract class ThreadWorker extends Thread
{
  private static final int RUNTIME_EXEC = 0;                                 // Run in background using thread
  int execType = RUNTIME_EXEC;                                               // by default is a runtime execution

  public void run() 
  {trace("run ...?" + execType);
   // Any execType other than 0 runs swingFunctions().
   if (execType == RUNTIME_EXEC) doWork();                                   // run timing critical operation
   else swingFunctions();                                                    // run swing blocking function 
  }

  protected abstract void doWork();                                          // implement threaded methods
  protected abstract void swingFunctions();                                  // implement auxiliary methods
  
  /**
   * Blocks the caller until swingFunctions() returns. invokeAndWait throws an Error if called from
   * the event thread. execType stays changed afterwards, and task exceptions are only logged.
   */
  protected void execute(int execType)
  {this.execType = execType;
   try {SwingUtilities.invokeAndWait(this);}
   catch(InvocationTargetException e1) {
     trace("[execute] Exception executing task " + execType + ": " + e1.getMessage()); 
     if (ActApplet.debug) e1.printStackTrace();
   }
   catch(InterruptedException e2)      {
     trace("[execute] Exception executing task " + execType + ": " + e2.getMessage()); 
     if (ActApplet.debug) e2.printStackTrace();
   }
  }

  
   // Show an output message on the standard output stream
   //
   private void trace(String mess) {
      SaveOutput.println("[ThreadWorker]" + mess);
   }
}
