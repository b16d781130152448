/*
 * Secure modes that DefaultJavaMailSenderFactory maps to matching JavaMail flags.
 */
package com.drarara.smtp.mail;

public enum SecureMode {
    NONE, // simple smtp
    SSL,
    STARTTLS,
    SASL
}
