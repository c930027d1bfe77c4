/*
 * Swing panel whose insets are fixed at 5 pixels left and right and none top and bottom, padding
 * its children sideways.
 */
package it.sellatec.applet;

import java.awt.Insets;

import javax.swing.JPanel;

class TokenLoggedInsetPanel
    extends JPanel
{

    private final TokenLogged owner;

    TokenLoggedInsetPanel(TokenLogged tokenlogged)
    {
        super();
        owner = tokenlogged;
    }

    public Insets getInsets()
    {
        return new Insets(0, 5, 0, 5);
    }
}
