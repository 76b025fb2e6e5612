/*
 * Holds one certificate's label and byte-array attributes as public, unvalidated, mutable fields.
 */
package com.obveren.pkcs11helper;

public class CertificateObject {
    public String label;
    public byte[] id;
    public byte[] serialNumber;
    public byte[] subject;
    public byte[] issuer;
    public byte[] value;
}
