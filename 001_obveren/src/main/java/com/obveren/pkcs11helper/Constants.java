package com.obveren.pkcs11helper;

/**
 * Claves de los elementos PKCS#15 que se guardan en un InfoObject.
 */
public class Constants {

    public static final int TAG_P15_PATH = 200;
    public static final int TAG_P15_PATH_VALUE = 201;
    public static final int TAG_P15_PATH_LEN = 202;
    public static final int TAG_P15_PATH_POS = 203;
    public static final int TAG_P15_URL = 204;
}
