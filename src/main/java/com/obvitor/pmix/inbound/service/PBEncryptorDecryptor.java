/*
 * Wraps one Jasypt password-based string encryptor, keyed by a configured password; encrypt and
 * decrypt delegate to it.
 */
package com.obvitor.pmix.inbound.service;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PBEncryptorDecryptor {
    final StandardPBEStringEncryptor standardPBEStringEncryptor = new StandardPBEStringEncryptor();

    /**
     * Without this property, bean creation fails; text can only be decrypted with the same
     * password that encrypted it.
     */
    public PBEncryptorDecryptor(@Value("${rx.inbound.encryptorPassword}") String password) {
        standardPBEStringEncryptor.setPasswordCharArray(password.toCharArray());
    }


    public String encrypt(String msg) {
        return standardPBEStringEncryptor.encrypt(msg);
    }

    public String decrypt(String msg) {
        return standardPBEStringEncryptor.decrypt(msg);
    }
}
