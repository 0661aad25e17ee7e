/*
 * Holds a preference key name and a sign-up request code.
 */
package com.dradefen.classes;

public class Constants
{
    public final static String PREF_USER = "PREF_USER";

    public final static int REQUEST_CODE_SIGNUP = 2;
}
