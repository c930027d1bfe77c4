/*
 * Shows the progress of card personalization as rows of an icon next to a text label in a grid.
 * The rows are key generation, certificate request generation and sending (built only for the
 * NEWREQ and RENEW request types), CA retrieval and installation, and certificate retrieval and
 * installation. jbInit builds the rows once, based on the applet's request type. setIcon, keyed by
 * PersCardWK step constants, then swaps a row's icon between work, success and error images whose
 * resource paths come from ActApplet.config. setVisible re-packs the frame and centers it on
 * screen each time it is shown.
 */
package it.sellatec.applet;

import it.sellatec.applet.util.Const;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * La classe serve per effettuare l'informazioni
 * sullo stato della smart card in caso di
 * personalizzazione.
 */

public class PersCardDialog extends javax.swing.JFrame {

    /**
     * Overrides the layout's computed size with a fixed 400x170, so pack() sizes the frame around
     * this panel whatever the label contents are.
     */
    JPanel jPanelPersOperation = new JPanel() {
        public Dimension getPreferredSize() {
	        return new Dimension(400, 170);
        }// getPreferredSize
    }; // jPanelPersOperation


    /**
     * Outer panel with the same fixed preferred size; it holds jPanelPersOperation in the center
     * of a BorderLayout and is the only component added to the content pane.
     */
    JPanel jPanelDefault = new JPanel() {
        public Dimension getPreferredSize() {
        	return new Dimension(400, 170);
        }// getPreferredSize
    }; // jPanelDefault

    /**
     * Column 0 holds the status icons and column 1 the text. Grid rows run from 0 for key
     * generation to 6 for certificate installation.
     */
    GridBagLayout gridBagLayoutPers = new GridBagLayout();


    /**
     * Each step has a pair of labels: the text label is filled in jbInit, and the image label
     * stays empty until setIcon gives it an icon.
     */
    JLabel jLabelGenkeyStatus = new JLabel();
	JLabel jLabelGenkeyStatusImage = new JLabel();

    JLabel jLabelGenReqStatus = new JLabel();
	JLabel jLabelGenReqImage = new JLabel();

	JLabel jLabelSendReqStatus = new JLabel();
   	JLabel jLabelSendReqImage = new JLabel();

    JLabel jLabelRetrieveCertStatus = new JLabel();
	JLabel jLabelRetrieveCertImage = new JLabel();

    JLabel jLabelInstCertStatus = new JLabel();
	JLabel jLabelInstCertImage = new JLabel();

    JLabel jLabelRetrieveCAStatus = new JLabel();
	JLabel jLabelRetrieveCAImage = new JLabel();

    JLabel jLabelInstCAStatus = new JLabel();
	JLabel jLabelInstCAImage = new JLabel();

    /**
     * Must be set before jbInit runs, because both jbInit and setIcon read getReqType from it.
     */
    ActApplet parentApplet = null;

	// Icone di stato
    ImageIcon imageSuccess = new ImageIcon( getClass().getResource(ActApplet.config.getString("SuccessImage.path")) );
    ImageIcon imageError = new ImageIcon( getClass().getResource(ActApplet.config.getString("ErrorImage.path")) );
    ImageIcon imageWork = new ImageIcon( getClass().getResource(ActApplet.config.getString("WorkImage.path")) );

    private String revCode = null;

    /**
     * Any exception from jbInit or pack is only printed, so the frame can still be returned partly
     * built.
     */
    public PersCardDialog(ActApplet parent) {
        try {
            parentApplet=parent;
            jbInit();
            pack();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    void jbInit() throws Exception {
    	// titolo, il font e nessuna dimensione
    	this.setTitle( ActApplet.dictionary.getString("PersCardDialog.Title.text") );
    	this.setResizable( false );

    	this.setFont( ActApplet.getCurrentFont() );
        // The window's close button is ignored; the frame can be hidden only by code calling
        // setVisible(false).
        this.setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );

		// descrizione dello stato
		jLabelGenkeyStatus.setFont( ActApplet.getCurrentFont() );
		jLabelGenkeyStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelGenkeyStatus.text") );

        // The request generation and sending labels get text only for NEWREQ and RENEW; for other
        // types they stay empty and are also left out of the grid below.
        switch(parentApplet.getReqType()){

        case Const.REQ_TYPE_NEWREQ:
        case Const.REQ_TYPE_RENEW:
			jLabelGenReqStatus.setFont( ActApplet.getCurrentFont() );
			jLabelGenReqStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelGenReq.text") );

			jLabelSendReqStatus.setFont( ActApplet.getCurrentFont() );
			jLabelSendReqStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelSendReq.text") );
        break;

		default:
        break;
        }

    	jLabelRetrieveCAStatus.setFont( ActApplet.getCurrentFont() );
    	jLabelRetrieveCAStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelRetrieveCAStatus.text") );

    	jLabelInstCAStatus.setFont( ActApplet.getCurrentFont() );
    	jLabelInstCAStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelInstCAStatus.text") );

		jLabelRetrieveCertStatus.setFont( ActApplet.getCurrentFont() );
		jLabelRetrieveCertStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelRetrieveCertStatus.text") );

    	jLabelInstCertStatus.setFont( ActApplet.getCurrentFont() );
    	jLabelInstCertStatus.setText( ActApplet.dictionary.getString("PersCardDialog.jLabelInstCertStatus.text") );

		jPanelPersOperation.setLayout( gridBagLayoutPers );
		jPanelPersOperation.setBorder(BorderFactory.createEtchedBorder() );

		// JLabel della card per pers e digi-sign
		jPanelPersOperation.add( jLabelGenkeyStatusImage,
								 new GridBagConstraints(0, 0, 1, 1,  0.0, 0.0,
														GridBagConstraints.WEST,
														GridBagConstraints.NONE,
														new Insets(2, 1, 1, 5),
														0, 0)
		);

		// Weights of 1.0 and an internal padding of 100x20 let the text column take the spare
		// width. The icon column uses zero weights and no fill, so it stays as wide as its icon.
		jPanelPersOperation.add( jLabelGenkeyStatus,
								 new GridBagConstraints(1, 0, 1, 1,  1.0, 1.0,
														GridBagConstraints.WEST,
														GridBagConstraints.HORIZONTAL,
														new Insets(2, 5, 1, 1),
														100, 20)
		);

        // Grid rows 1 and 2 exist only for NEWREQ and RENEW. Otherwise GridBagLayout gives those
        // empty rows zero height, and the CA rows sit directly under the key row.
        switch(parentApplet.getReqType()){

        case Const.REQ_TYPE_NEWREQ:
        case Const.REQ_TYPE_RENEW:

			jPanelPersOperation.add( jLabelGenReqImage,
									 new GridBagConstraints(0, 1, 1, 1,  0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(2, 1, 1, 5),
															0, 0)
			);

			jPanelPersOperation.add( jLabelGenReqStatus,
									 new GridBagConstraints(1, 1, 1, 1,  1.0, 1.0,
															GridBagConstraints.WEST,
															GridBagConstraints.HORIZONTAL,
															new Insets(2, 5, 1, 1),
															100, 20)
			);

			jPanelPersOperation.add( jLabelSendReqImage,
									 new GridBagConstraints(0, 2, 1, 1,  0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(2, 1, 1, 5),
															0, 0)
			);
			jPanelPersOperation.add( jLabelSendReqStatus,
									 new GridBagConstraints(1, 2, 1, 1,  1.0, 1.0,
															GridBagConstraints.WEST,
															GridBagConstraints.HORIZONTAL,
															new Insets(2, 5, 1, 1),
															100, 20)
			);
			break;

		default:
        break;
        }

		// JLabel della Card per Caricamento CA
       	jPanelPersOperation.add( jLabelRetrieveCAImage,
       							 new GridBagConstraints(0, 3, 1, 1,  0.0, 0.0,
       													GridBagConstraints.WEST,
       													GridBagConstraints.NONE,
														new Insets(2, 1, 1, 5),
														0, 0)
        );
		// Uses the same constraint pattern as the other text labels, placed in row 3 next to its
		// icon.
		jPanelPersOperation.add( jLabelRetrieveCAStatus,
								 new GridBagConstraints(1, 3, 1, 1,  1.0, 1.0,
														GridBagConstraints.WEST,
														GridBagConstraints.HORIZONTAL,
														new Insets(2, 5, 1, 1),
														100, 20)
		);

		// CA installation uses row 4; the row indexes fix the on-screen order whatever the order
		// of the add calls.
		jPanelPersOperation.add( jLabelInstCAImage,
								 new GridBagConstraints(0, 4, 1, 1,  0.0, 0.0,
														GridBagConstraints.WEST,
														GridBagConstraints.NONE,
														new Insets(2, 1, 1, 5),
														0, 0)
		);
		jPanelPersOperation.add( jLabelInstCAStatus,
								 new GridBagConstraints(1, 4, 1, 1,  1.0, 1.0,
														GridBagConstraints.WEST,
														GridBagConstraints.HORIZONTAL,
														new Insets(2, 5, 1, 1),
														100, 20)
		);

		// JLabel della Card per Caricamento e installazione del certificato
       	jPanelPersOperation.add( jLabelRetrieveCertImage,
       							 new GridBagConstraints(0, 5, 1, 1,  0.0, 0.0,
       													GridBagConstraints.WEST,
       													GridBagConstraints.NONE,
														new Insets(2, 1, 1, 5),
														0, 0)
        );

		// Certificate retrieval uses row 5, following the two CA rows.
		jPanelPersOperation.add( jLabelRetrieveCertStatus,
								 new GridBagConstraints(1, 5, 1, 1,  1.0, 1.0,
														GridBagConstraints.WEST,
														GridBagConstraints.HORIZONTAL,
														new Insets(2, 5, 1, 1),
														100, 20)
		);

		jPanelPersOperation.add( jLabelInstCertImage,
								 new GridBagConstraints(0, 6, 1, 1,  0.0, 0.0,
														GridBagConstraints.WEST,
														GridBagConstraints.NONE,
														new Insets(2, 1, 1, 5),
														0, 0)
		);

		// The last row, 6, for certificate installation.
		jPanelPersOperation.add( jLabelInstCertStatus,
								 new GridBagConstraints(1, 6, 1, 1,  1.0, 1.0,
														GridBagConstraints.WEST,
														GridBagConstraints.HORIZONTAL,
															new Insets(2, 5, 1, 1),
														100, 20)
		);

		// The BorderLayout center stretches jPanelPersOperation to fill jPanelDefault.
		jPanelDefault.setLayout( new BorderLayout() );
		jPanelDefault.add(jPanelPersOperation, BorderLayout.CENTER);
		getContentPane().add(jPanelDefault);
	}

   	/**
   	 * Calls pack() on every show so the size is recomputed before centering. For example, on a
   	 * 1280x1024 screen a 420x200 frame is placed at x = 640 - 210 = 430 and y = 512 - 100 = 412.
   	 */
   	public void setVisible( boolean visible ){
   	    if (visible)
   	    {
    		pack();
    		// centra la finestra sullo schermo
    		int x = (int) (Toolkit.getDefaultToolkit().getScreenSize().
    	                     getWidth() / 2.0) -
    	                  (this.getWidth() / 2);
    				int y = (int) (Toolkit.getDefaultToolkit().getScreenSize().
    	                     getHeight() / 2.0) -
    	                  (this.getHeight() / 2);
    				this.setLocation( new Point(x, y) );

    	}
	    // Reached for both true and false; only showing the frame triggers repacking and
	    // repositioning.
	    super.setVisible( visible );
   	}

	/**
	 * op selects the row. cont true shows the work icon; when cont is false, res picks the success
	 * or the error icon.
	 */
	protected void setIcon( int op, boolean cont, boolean res ){
	    // visualizzazione delle operazioni: generazione e invio richiesta
	    // solo per i tipi di richiesta 1 e 2
        switch(parentApplet.getReqType()){

        case Const.REQ_TYPE_NEWREQ:
        case Const.REQ_TYPE_RENEW:
	        break;

        // For request types without request rows, updates for GEN_CERT_REQ and SEND_CERT_REQ
        // return before tracing, since those labels were never added to the grid.
        default:
	        switch( op ) {
		        case PersCardWK.GEN_CERT_REQ:
		        case PersCardWK.SEND_CERT_REQ:
		        return;

		        // The empty default falls through to the break, so every other step continues to
		        // the update below.
		        default:
	        }
	        break;
        }

	 	trace( new StringBuffer().append("setIcon:op=").append( op ).append(" working=").append(cont).append( " success=" ).append( res ).toString() );

        // Each case repeats the same three-way choice for its own image label; an op matching no
        // case changes nothing.
        switch( op ){

		// generazione chiavi
		case PersCardWK.GENKEY_STATUS:
	        if( cont ) jLabelGenkeyStatusImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelGenkeyStatusImage.setIcon( imageSuccess );
    		    else jLabelGenkeyStatusImage.setIcon( imageError );
    		}
	    break;

		// generazione richiesta
		case PersCardWK.GEN_CERT_REQ:
	        if( cont ) jLabelGenReqImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelGenReqImage.setIcon( imageSuccess );
    		    else jLabelGenReqImage.setIcon( imageError );
    		}
    	break;

		// invio richiesta
		case PersCardWK.SEND_CERT_REQ:
	        if( cont ) jLabelSendReqImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelSendReqImage.setIcon( imageSuccess );
    		    else jLabelSendReqImage.setIcon( imageError );
    		}
    	break;

		// recupero CA
		case PersCardWK.GET_CA_CERTS:
	        if( cont ) jLabelRetrieveCAImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelRetrieveCAImage.setIcon( imageSuccess );
    		    else jLabelRetrieveCAImage.setIcon( imageError );
    		}
    	break;

		// installazione CA
		case PersCardWK.INST_CA_CERTS:
	        if( cont ) jLabelInstCAImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelInstCAImage.setIcon( imageSuccess );
    		    else jLabelInstCAImage.setIcon( imageError );
    		}
    	break;

		// recupero certificato
		case PersCardWK.GET_CERT:
	        if( cont ) jLabelRetrieveCertImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelRetrieveCertImage.setIcon( imageSuccess );
    		    else jLabelRetrieveCertImage.setIcon( imageError );
    		}
    	break;

		// installazione certificato
		case PersCardWK.INST_CERT:
	        if( cont ) jLabelInstCertImage.setIcon( imageWork );
    		else {
    		    if( res ) jLabelInstCertImage.setIcon( imageSuccess );
    		    else jLabelInstCertImage.setIcon( imageError );
    		}
    	break;

		} // switch

	}

    /**
     * Every log line from this dialog carries the class tag, as the workers' trace methods do.
     */
    private void trace( String str ){
        SaveOutput.println( new StringBuffer().append("[PersCardDialog]").append(str).toString() );
	}
}
