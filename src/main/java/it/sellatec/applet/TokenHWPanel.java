/*
 * Builds the hardware-token tab: a header, a card-status line with an icon, a login-info label and
 * a PIN field that stays disabled until a card is found. startSeek starts a 250 ms Swing timer,
 * and each tick calls isInserted with the result of probing the reader. A detected card stops the
 * polling and optionally verifies that the token library matches the applet's expected name. It
 * then enables the PIN field and the owner's done operation. A missing card keeps the timer
 * running and shows the not-inserted state, while a wrong library restarts seeking. getPIN and
 * setPIN give the login frame and worker access to the typed PIN.
 */
package it.sellatec.applet;

import it.sellatec.ellips.capi.CapiException;
import it.sellatec.ellips.capi.Token;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Management of hardware Token Login operation
 */
public class TokenHWPanel extends JPanel
{
    /**
     * Field initializers run before the constructor body, so the icon paths are read from
     * ActApplet.config as soon as the panel is created.
     */
    ImageIcon imageCheckOk = new ImageIcon(getClass().getResource(ActApplet.config.getString("SuccessImage.path")));
    ImageIcon imageCheckInProgress = new ImageIcon(getClass().getResource(ActApplet.config.getString("WorkImage.path")));

    JLabel jLabelCheckCard = new JLabel();
    GridBagLayout gridBagLayoutTokenHWPanel = new GridBagLayout();
    JLabel jLabelTop = new JLabel();
    JLabel jLabelCheckResult = new JLabel();
    JLabel jLabelPIN = new JLabel();
    JLabel jLabelLoginInfo = new JLabel();
    JPasswordField jPasswordFieldPIN = new JPasswordField();

    // semaforo per Token HW
    Timer timer;

    /**
     * Icon selectors for setOperation: CHECK_OK shows the success image and CHECK_WORK the
     * in-progress one.
     */
    public static final int CHECK_OK   = 1;
    public static final int CHECK_WORK = 2;

    private TokenHWBar parent = null;

    public TokenHWPanel(TokenHWBar parent)
    {
        try
        {
            // parent must be assigned before jbInit, which reads parent.parentApplet() for the
            // login-info text and uses parent inside the timer listener. Any exception while
            // building is printed and swallowed, so construction itself does not fail.
            this.parent = parent;
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void jbInit() throws Exception
    {
        jLabelCheckCard.setFont(ActApplet.getCurrentFont());
        jLabelCheckCard.setText(ActApplet.dictionary.getString("TokenHWPanel.Operation.SeekCard"));
        this.setLayout(gridBagLayoutTokenHWPanel);
        jLabelTop.setFont(ActApplet.getCurrentFont());
        jLabelTop.setToolTipText("");
        jLabelTop.setText(ActApplet.dictionary.getString("TokenHWPanel.Header.label"));
        jLabelCheckResult.setFont(ActApplet.getCurrentFont());
        jLabelCheckResult.setBorder(BorderFactory.createLoweredBevelBorder());
        jLabelCheckResult.setHorizontalAlignment(SwingConstants.LEFT);
        jLabelCheckResult.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabelCheckResult.setIcon(imageCheckInProgress);
        jLabelCheckResult.setIconTextGap(10);
        // disablePINRequest also sets the PIN label's font and text, so the label gets its caption
        // here and starts disabled.
        disablePINRequest();
        this.setBorder(BorderFactory.createEtchedBorder());
				
        // The grid has four rows: the header across three columns; the status text in columns 0–1
        // with the icon in column 2; the login info; and the PIN label in column 0 with the field
        // across columns 1–2.
        this.add(jLabelTop,           new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
				new Insets(10, 10, 5, 10), 0, 0));
        this.add(jLabelCheckCard,     new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 10,  0,  0), 0, 0));
        this.add(jLabelCheckResult,   new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0,  0,  0, 15), 0, 0));

        // text Login Info
				jLabelLoginInfo.setEnabled(true);
				jLabelLoginInfo.setFont(ActApplet.getCurrentFont());
				// The login-info text comes from the applet parameter JS.LoginInfo.
				jLabelLoginInfo.setText(parent.parentApplet().getParameterHT("JS.LoginInfo"));
        this.add(jLabelLoginInfo,     new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 10,  5), 0, 0));

        // label for PIN request
        this.add(jLabelPIN,           new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
				new Insets(8, 10, 10,  5), 0, 0));
        this.add(jPasswordFieldPIN,   new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(8,  0, 10, 10), 0, 0));
				
				// Timer
        timer = new Timer(250, new ActionListener()
			 {
				 public void actionPerformed(ActionEvent event)
				 {
					 try
					 {
						 // When JS.waitATR is reported false the reader is not queried and the
						 // first tick counts as an inserted card. Otherwise getATR either returns,
						 // which means a card answered, or throws, and the tick reports no card.
						 if (parent.parentApplet().getParamTrue("JS.waitATR", "true") == false)
						 {
							 isInserted(true);
						 }
						 else
						 {
							 Token.getATR(); // may throw an exception (CapiException) when no card is present
							 isInserted(true);
						 }
					 }
					 catch (Exception e)
					 {
						 isInserted(false);
					 }
				 }
			 } 
			 );
    }

    public void startSeek()
    {
        trace("startSeek...");
        timer.start();
        parent.playProgressBar(ActApplet.dictionary.getString("TokenHWPanel.Operation.SeekCard"));
    }

    public void stopSeek()
    {
        trace("stopSeek...");
        // The isRunning guard lets stopSeek run whether or not polling is active, as it does from
        // isInserted and from the frame's tab switching.
        if (timer.isRunning())
            timer.stop();
        parent.pauseProgressBar();
    }
    
    public void isInserted(boolean isInserted)
    {
        // A positive result stops the timer first, so the library check and PIN enabling below run
        // once for that detection.
        if (isInserted)
        {	//only first time
            setOperation(ActApplet.dictionary.getString("TokenHWPanel.Operation.CardInserted"), CHECK_OK);
            stopSeek();
            boolean okLibrary = true;

            // When an expected library name is set, the token is opened with the default init only
            // to read getInfo()[1], then closed again on every path. This leaves no session open
            // for the login worker, which performs its own init. Errors while opening or reading
            // are ignored and leave okLibrary true.
            String defHWLib = parent.parentApplet().getDefHWLib();
            if (defHWLib != null)
            {
                try
                {
                    ActApplet.tk.destroy();
                }
                catch (CapiException e)
                {
                }
                catch (Exception e)
                {
                }
                try
                {
                    ActApplet.tk.init();
                    String obtainLibName = ActApplet.tk.getInfo()[1].toLowerCase();
                    // The comparison is a case-insensitive prefix test: expected "abc" accepts a
                    // reported "ABC Module" but rejects "xabc".
                    if (obtainLibName.startsWith(defHWLib.toLowerCase()) == false)
                        okLibrary = false;
                }
                catch (CapiException e)
                {
                }
                catch (Exception e)
                {
                }
                try
                {
                    ActApplet.tk.destroy();
                }
                catch (CapiException e)
                {
                }
                catch (Exception e)
                {
                }
            }
            // On a mismatch the owner receives enableDoneOperation(false) with the
            // expected-library message, the PIN field is locked and polling restarts, so the check
            // repeats on later ticks while the same token is present.
            if (okLibrary == false)
            {
                // set message into parent and disablePINRequest
                parent.enableDoneOperation(okLibrary, ActApplet.dictionary.getString("TokenHWLogin.expected") + ": " + defHWLib);
                disablePINRequest();

                setOperation(ActApplet.dictionary.getString("TokenHWPanel.Operation.CardNotInserted"), CHECK_WORK);
                parent.playProgressBar(ActApplet.dictionary.getString("TokenHWPanel.Operation.SeekCard"));
                startSeek();
                return;
            }

            // permit input PIN code
            enablePINRequest();
            // enable buttons and set focus
            parent.enableDoneOperation(true, null);
            // enablePINRequest has already requested focus for the PIN field; the owner's done
            // operation is then enabled and the owner is shown.
            parent.setVisible(true);
        }
        else
        {
            // set TokenHWPanel.Operation.CardNotInserted into tokenPanel			 
            disablePINRequest();
            // A failed probe leaves the timer running, so this branch only resets the display: the
            // PIN is locked, cancel is offered, and the not-inserted text appears with the
            // in-progress icon.
            parent.enableCancelOperation();
            setOperation(ActApplet.dictionary.getString("TokenHWPanel.Operation.CardNotInserted"), CHECK_WORK);
            parent.playProgressBar(ActApplet.dictionary.getString("TokenHWPanel.Operation.SeekCard"));
        }
    }

    public void setOperation(String infoText, int checkType)
    {
        jLabelCheckCard.setText(infoText);
        // Any checkType other than CHECK_OK or CHECK_WORK changes only the text and keeps the
        // current icon.
        switch(checkType)
        {
        case CHECK_OK:
            jLabelCheckResult.setIcon(imageCheckOk);
            break;
        case CHECK_WORK:
            jLabelCheckResult.setIcon(imageCheckInProgress);
            break;
        }
    }

    private void enablePINRequest()
    { // label for PIN request
        jLabelPIN.setEnabled(true);

        jPasswordFieldPIN.setEnabled(true);
        // Both enablePINRequest and disablePINRequest set 30 columns, so the field width stays the
        // same in either state.
        jPasswordFieldPIN.setColumns(30);
        jPasswordFieldPIN.requestFocus();
    }

    private void disablePINRequest()
    { // label for PIN request
        jLabelPIN.setEnabled(false);
        jLabelPIN.setFont(ActApplet.getCurrentFont());
        jLabelPIN.setText(ActApplet.dictionary.getString("TokenHWPanel.PIN.label"));

        jPasswordFieldPIN.setColumns(30);
        jPasswordFieldPIN.setEnabled(false);
    }

    public String getPIN()
    {
        // Builds a new String from the field's char array, so an empty field yields an empty
        // string rather than null.
        return new String(jPasswordFieldPIN.getPassword());
    }

    public void setPIN(String pin)
    { 
        jPasswordFieldPIN.setText(pin);
    }

    private void trace(String str)
    {
        SaveOutput.println("[TokenHWPanel]" + str);
    }
}
