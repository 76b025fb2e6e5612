/*
 * Mutable holder pairing a label and an application name with raw bytes.
 */
package com.obveren.pkcs11helper;

public class DataObject {
    public String label;
    public String application;
    public byte[] value;
}
