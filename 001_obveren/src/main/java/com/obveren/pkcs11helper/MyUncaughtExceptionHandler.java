package com.obveren.pkcs11helper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manejador de excepciones no capturadas: las deja en el log.
 */
public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    static Logger log = LogManager.getLogger(PKCS11Helper.class.getName());

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        log.error("Exception en " + t.getName() + ":", e);
    }

} // Fin MyUncaughtExceptionHandler
