/*
 * Action listener that calls the static TokenLogged.performPINOperation on the TokenLogged
 * instance it was built with, whenever fired, ignoring the event itself.
 */
package it.sellatec.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TokenLoggedOkListener
    implements ActionListener
{

    private final TokenLogged owner;

    TokenLoggedOkListener(TokenLogged tokenlogged)
    {
        super();
        owner = tokenlogged;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        TokenLogged.performPINOperation(owner);
    }
}
