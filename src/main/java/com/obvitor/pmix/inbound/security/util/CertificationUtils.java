/*
 * Parses certificate text such as PEM into an X509Certificate with the JDK's X.509 factory,
 * reading the string as US-ASCII bytes; malformed input throws CertificateException and a null
 * string NullPointerException.
 */
package com.obvitor.pmix.inbound.security.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificationUtils {

    public static X509Certificate getX509Certificate(String cert) throws CertificateException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) certificateFactory.generateCertificate(
                new ByteArrayInputStream(cert.getBytes(StandardCharsets.US_ASCII)));
    }
}
