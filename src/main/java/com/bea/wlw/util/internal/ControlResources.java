package com.bea.wlw.util.internal;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the controls runtime, read from the ControlResources bundle beside this class.
 */
public final class ControlResources
{
    /**
     * Loaded once, when the class initialises. A missing bundle fails that initialisation.
     */
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getBundle("com.bea.wlw.util.internal.ControlResources");

    private ControlResources()
    {
    }

    /**
     * Returns the message for the key with its {n} placeholders filled from args.
     */
    public static String getString(String key, Object... args)
    {
        // A missing key throws MissingResourceException. MessageFormat treats a single apostrophe
        // as a quote, so literal ones must be doubled.
        return MessageFormat.format(BUNDLE.getString(key), args);
    }
}
