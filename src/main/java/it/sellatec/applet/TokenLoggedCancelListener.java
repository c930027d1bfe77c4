/*
 * Forwards any action event to the static TokenLogged.performCancelOperation for the TokenLogged
 * instance given at construction, ignoring the event's details.
 */
package it.sellatec.applet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TokenLoggedCancelListener
    implements ActionListener
{

    private final TokenLogged owner;

    TokenLoggedCancelListener(TokenLogged tokenlogged)
    {
        super();
        owner = tokenlogged;
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        TokenLogged.performCancelOperation(owner);
    }
}
