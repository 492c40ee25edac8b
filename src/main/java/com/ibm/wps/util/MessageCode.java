/*
 * Pairs a message code with a resource bundle name and a key, and turns them into localized text.
 * formatMessage loads the bundle through the stored class loader, looks up the key and fills in
 * parameters with MessageFormat. If any step fails or yields nothing, it falls back to plain text
 * naming the code, key and parameters.
 */
package com.ibm.wps.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class MessageCode implements Serializable {
    private static final String COPYRIGHT = "Licensed Materials - Property of IBM, 5724-E76, 5655-R17, and 5655-M44," +
                                            " (C) Copyright IBM Corp. 2001, 2007 " +
                                            "- All Rights reserved. US Government Users Restricted Rights " +
                                            "- Use, duplication or disclosure restricted by GSA ADP Schedule Contract " +
                                            "with IBM Corp.";

    public static final char ERROR = 'E';
    public static final char WARNING = 'W';
    public static final char INFO = 'I';
    public static final char TRACE = 'T';

    private final String code;
    private final String resource;
    private final String msgKey;
    /**
     * Transient, so it is null after deserialization; ResourceBundle.getBundle then throws on the
     * null loader, which formatMessage catches and answers with the default message.
     */
    private transient ClassLoader classLoader;

    public MessageCode(String code, String resource, String msgKey, ClassLoader classLoader)  {
        this.code = code;
        this.resource = resource;
        this.msgKey = msgKey;
        this.classLoader = classLoader;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return msgKey;
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // Follows the standard candidate search for the locale, e.g. resource_de_CH, then
        // resource_de, then the base name, and throws MissingResourceException when nothing
        // matches.
        return ResourceBundle.getBundle(resource, locale, classLoader); 
    }

    public String getResourceName() {
        return resource;
    }

    /**
     * Get the message corresponding to this code from the specified Resource.
     */
    public String formatMessage(Locale locale, Object[] params) {
        ResourceBundle resourceBundle;
        String message = null;
        // Catching Throwable means a missing bundle, a missing key or a malformed pattern all end
        // in defaultMessage instead of an exception.
        try {
            resourceBundle = getResourceBundle(locale);
            if (resourceBundle != null) {
                message = resourceBundle.getString(msgKey);
            }
            if (message != null) {
                // With null params the raw text is returned without formatting, so quotes and
                // braces stay as written.
                if (params == null) {
                    return message;
                }
                // Example: pattern "File {0} not found" with params {"a.txt"} gives "File a.txt
                // not found".
                return MessageFormat.format(message, params);
            } else {
                return defaultMessage(locale, params);
            }
        } catch (Throwable t) {
            return defaultMessage(locale, params);
        }
    }

    /**
     * Return a message that can be used when no message can be retrieved
     * from a resource.
     */
    private String defaultMessage(Locale locale, Object[] params) {
        StringBuffer buf = new StringBuffer();
        buf.append("Unspecified message ")
           .append(code)
           .append(" (")
           .append(msgKey)
           .append(")");
        // Example: code E1, key k, params {1, "x"} gives "Unspecified message E1 (k) with
        // parameters 1 x"; null or empty params stop after the closing parenthesis.
        if (params != null && params.length > 0) {
            buf.append(" with parameters");
            for (int i = 0; i < params.length; i++) {
                buf.append(" ").append(params[i]);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the key, not the code or the formatted text.
     */
    public String toString() {
        return msgKey;
    }

}
