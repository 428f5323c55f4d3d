package com.obvitor.pmix.inbound.service;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.springframework.stereotype.Component;

@Component
public class PBEncryptorDecryptor {
    final StandardPBEStringEncryptor standardPBEStringEncryptor = new StandardPBEStringEncryptor();

    public PBEncryptorDecryptor() {
        standardPBEStringEncryptor.setPasswordCharArray(new char[]{'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'});
    }


    public String encrypt(String msg) {
        return standardPBEStringEncryptor.encrypt(msg);
    }

    public String decrypt(String msg) {
        return standardPBEStringEncryptor.decrypt(msg);
    }
}
