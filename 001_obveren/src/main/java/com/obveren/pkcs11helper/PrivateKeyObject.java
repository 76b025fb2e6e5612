/*
 * Holds one private key's data: a label, byte arrays for id, modulus and subject, and boolean
 * attribute flags, all public fields that callers set and read directly.
 */
package com.obveren.pkcs11helper;

/**
 * Clave Privada.
 */
public class PrivateKeyObject {

    /**
     * Public constructor.
     */
    public PrivateKeyObject() {
    } // PrivateKeyObject

    public String label;
    public byte[] id;
    public byte[] modulus;
    public byte[] subject;
    public boolean sensitive;
    public boolean decrypt;
    public boolean sign;
    public boolean sign_recover;
    public boolean unwrap;
    public boolean extractable;
    public boolean always_sensitive;
    public boolean never_extractable;

} // PrivateKeyObject
