/*
 * Checks that Utilities.checkVersionPKCS11 answers true for softhsm2 under "debian" and false for
 * the name libpkcs11-no-instalada.
 */
package com.obveren.pkcs11helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilitiesTest {

    @Test
    public void versionDeLaLibreriaEnDebian() {
        assertTrue(Utilities.checkVersionPKCS11("debian", "softhsm2"));
        assertFalse(Utilities.checkVersionPKCS11("debian", "libpkcs11-no-instalada"));
    }
}
