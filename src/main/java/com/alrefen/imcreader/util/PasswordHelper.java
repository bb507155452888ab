/*
 * Hands every caller the same fixed password string through one static method.
 */
package com.alrefen.imcreader.util;

public class PasswordHelper {

    public static String getPdfPassword(){

        String pass = "PDF_PASSWORD_PLACEHOLDER";

        return pass;

    }

}
