package it.sellatec.applet.util;

/**
 * Costanti da usare internamente all'applet per rappresentare
 * le cose. Comode i formati.
 * 
 */
public class Const
{
    // costanti per gli AND della maschera di tipo
    // le maschere per env, class e profile possono essere fatte in OR di piu'
    public static final int MASK_ENV                          = 0x7C000000;
    /**
     * The bit fields do not overlap: env uses bits 26 to 30, class 21 to 25, and profile 16 to 20,
     * so adding the masks gives the same result as OR-ing them, 0x7FFF0000.
     */
    public static final int MASK_CLASS                        = 0x03E00000;
    public static final int MASK_PROFILE                      = 0x001F0000;
    public static final int MASK_ENVCLSPRF                    = MASK_ENV+MASK_CLASS+MASK_PROFILE;

    // costanti di STATUS del certificato
    public final static String STATUS_AUT 	= "AUT"; //$NON-NLS-1$
    public final static String STATUS_ISS 	= "ISS"; //$NON-NLS-1$
    public final static String STATUS_PUB 	= "PUB"; //$NON-NLS-1$
    public final static String STATUS_PEN 	= "PEN"; //$NON-NLS-1$
    public final static String STATUS_PFR 	= "PFR"; //$NON-NLS-1$
    public final static String STATUS_EXP 	= "EXP"; //$NON-NLS-1$
    public final static String STATUS_SUS 	= "SUS"; //$NON-NLS-1$
    public final static String STATUS_REV 	= "REV"; //$NON-NLS-1$

    //costanti relative ai servizi offerti dall'applet
    public final static int REQ_TYPE_NONE         = 0;
    /**
     * The request type codes start at 1; 0 means no service was requested.
     */
    public final static int REQ_TYPE_NEWREQ       = 1;
    public final static int REQ_TYPE_RENEW        = 2;
    public final static int REQ_TYPE_INSTALL      = 3;
    public final static int REQ_TYPE_CHG_PIN      = 4;
}
