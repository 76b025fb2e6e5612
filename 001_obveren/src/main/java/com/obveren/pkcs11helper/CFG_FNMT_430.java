package com.obveren.pkcs11helper;

/**
 * Final fixes only the array references, so a write to any element is seen by every reader in this
 * package.
 */
class CFG_FNMT_430 {

    // Placeholder for the token configuration and key material
    static final byte[] token = {
            0
    };
    // Placeholder for the v5 token configuration and key material
    static final byte[] tokenv5 = {
            0
    };

}
