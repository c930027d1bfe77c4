package it.sellatec.applet;

import javax.swing.JPanel;

/**
 *
 * <code>TokenLoginFramePanel</code> accorpa la <code>JPanel</code> di default del TokenLoginFrame.
 */

class TokenLoginFramePanel extends JPanel
{
    /**
     * Costruisce il pannello di default del TokenLoginFrame.
     */
    TokenLoginFramePanel(TokenLoginFrame father)
    {
        // The father argument is not used.
        super();
    }
}
