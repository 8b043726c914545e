package com.garletia.mule.compatibility.module.saml.crypto;

/**
 * A key or certificate chain cannot be found by a {@link KeyProvider}.
 */
public class NoSuchKeyException extends Exception
{

    private static final long serialVersionUID = 4193207453981250431L;

    public NoSuchKeyException(final String aMessage)
    {
        super(aMessage);
    }

    public NoSuchKeyException(final Throwable aCause)
    {
        super(aCause);
    }
}
