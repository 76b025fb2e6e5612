package com.obveren.pkcs11helper;

/**
 * Class holding a package-private token array, reachable only from com.obveren.pkcs11helper.
 */
public class CFG_DNIe {

    // Placeholder for the token configuration and key material
    static final byte[] token = {
        0
    };
}
