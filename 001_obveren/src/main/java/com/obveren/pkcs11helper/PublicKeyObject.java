/*
 * Holds one public key's data like the private-key holder, adding a modulus bit count and its own
 * boolean flags, all as public fields.
 */
package com.obveren.pkcs11helper;

/**
 * Clave Pública.
 */
public class PublicKeyObject {

    /**
     * Public constructor.
     */
    public PublicKeyObject() {
    } // PublicKeyObject

    public String label;
    public byte[] id;
    public long modulus_bits;
    public byte[] modulus;
    public byte[] subject;
    public boolean encrypt;
    public boolean verify;
    public boolean verify_recover;
    public boolean wrap;

} // PublicKeyObject
