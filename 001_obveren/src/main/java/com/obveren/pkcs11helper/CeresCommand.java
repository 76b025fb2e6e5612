/*
 * Drives a smart card through PCSCHelper with hand-built ISO 7816 APDUs. It erases or rewrites
 * PKCS#15 directory files, writes a trash list built from select responses, deletes key files that
 * the private-key directory does not reference, verifies PIN and PUK, and parses the PrKDF, PuKDF
 * and CDF into InfoObject lists. For some card types (2, 3 and 4 in the PIN checks, 2 in key
 * deletion), setChannel first runs an RSA mutual authentication and stores session keys in m_kenc
 * and m_kmac and the counter in m_ssc. secChannelEncodeAPDU and secChannelDecodeResponse then wrap
 * each command and check each response with those fields. Encoding and decoding share the data, cc
 * and m_ssc fields, so each secured command must be encoded, sent and decoded in turn after a
 * successful setChannel, and calls on one instance must not interleave.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CardException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 *
 * Clase que permite la ejecución de comandos a través de conexión con tarjeta
 */
public class CeresCommand {

    /**
     * Logs under the PKCS11Helper class name rather than this class, so its output follows that
     * logger's configuration.
     */
    static Logger log = LogManager.getLogger(PKCS11Helper.class.getName());

    /**
     * All card I/O goes through this helper, and its currentCardType field decides which command
     * variants and decoders are used.
     */
    private final PCSCHelper pcsc;
    /**
     * Input cursor for the BER OID helpers (BERLength, DecodeValue, BerDecode): each byte read is
     * removed by copying the rest of the array, so the field always starts at the next unread
     * byte.
     */
    private byte[] bt;
    /**
     * Working buffer shared by secChannelEncodeAPDU and DES_EDE2_cipher (data objects being built)
     * and by secChannelDecodeResponse (payload of a 0x87 object, without its leading indicator
     * byte).
     */
    private ArrayList<Byte> data;
    /**
     * MAC written by computeMAC, truncated to m_macLen bytes; secChannelEncodeAPDU later wraps it
     * in a 0x8E object in place.
     */
    private ArrayList<Byte> cc;
    /**
     * 16-byte session encryption key, taken from the first 16 bytes of a SHA-1 hash in setChannel;
     * DES_EDE2_cipher expands it to a 24-byte key.
     */
    private byte[] m_kenc;
    /**
     * 16-byte session MAC key; computeMAC uses bytes 0–7 and 8–15 as two separate DES keys.
     */
    private byte[] m_kmac;
    /**
     * 8-byte send sequence counter. setChannel seeds it, and computeMAC increments it before each
     * MAC, so command and response MACs each consume one step and must stay in lockstep with the
     * card.
     */
    private byte[] m_ssc = new byte[8];
    /**
     * MAC length in bytes, copied from the channel configuration (4 when the configuration has no
     * length entry).
     */
    private int m_macLen;
    //Tamaño de la trama de borrado de un ValuePTR
    private final byte TAM_SINGLE_TRASH_MESSAGE = 23;
    /**
     * 17 is the length of singleTrashMessageTC, just as 23 is the length of singleTrashMessage.
     */
    private final byte TAM_SINGLE_TRASH_MESSAGE_TC = 17;
    /**
     * Template for one trash entry on cards other than type 2. trashComposeTC overwrites bytes
     * 12–15 with the file ID as ASCII hex and bytes 21–22 with two bytes from the select response.
     * It then appends the whole array, so the array is mutated in place and reused for every
     * entry.
     */
    byte[] singleTrashMessage = {0x30, 0x15, 0x04, 0x0C, 0x33, 0x46, 0x30, 0x30, 0x36, 0x30, 0x36, 0x31,
        0x30, 0x30, 0x30, 0x30, 0x02, 0x01, 0x00, (byte) 0x80, 0x02, 0x00, 0x00};
    /**
     * Template for one trash entry on type 2 cards. Bytes 8–9 receive the raw two-byte file ID and
     * bytes 15–16 the two response bytes; it is reused across entries like the longer template.
     */
    byte[] singleTrashMessageTC = {0x30, 0x0F, 0x04, 0x06, 0x3F, 0x00, 0x60, 0x61, 0x00, 0x00, 0x02, 0x01, 0x00,
        (byte) 0x80, 0x02, 0x00, 0x00};

    /**
     *
     * @param pcsc Ayudante de comunicacion PC/SC con la tarjeta
     */
    public CeresCommand(PCSCHelper pcsc) {
        this.pcsc = pcsc;
    }

    /**
     * Este metodo compone la trama de borrado de los valuePtr asociados a los
     * objetos de la cdf, la almacena en un ArrayList de byte y la escribe en
     * el fichero de borrado de la tarjeta
     *
     * @return Resultado
     */
    public boolean trashComposeTC() {

        // Walks the files 0x7000, 0x7001, … in the selected DF, adding one entry per file that
        // answers the select. After a zero terminator it writes the whole list to file 0x6003
        // under 0x5015. Example: three files on a card that is not type 2 give 3 × 23 + 1 = 70
        // bytes, sent as one UPDATE BINARY at offset 0 with Lc 70. Returns false on the first
        // failed select or write or on a CardException.
        log.debug("INICIO trashComposeTC");

        ArrayList<Byte> trashMessage = new ArrayList<>();

        //SELECT MF
        byte[] selectMF = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};

        //SELECT GENERAL PURPOSE PUBLIC FILES
        byte[] selectGeneralPub = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x61};

        //SELECT FICHEROS
        byte[] selectFiles = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x70, 0x00};

        //SELECT PKCS15
        byte[] selectPKCS15 = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x50, 0x15};

        //SELECT TRASH CDF 
        byte[] selectTrash = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x03};

        log.debug("sendAPDU selectMF");
        short sw = pcsc.sendAPDU(selectMF, true);

        if (sw == (short) 0x9000) {
            log.debug("sendAPDU selectGeneralPub");
            sw = pcsc.sendAPDU(selectGeneralPub, true);
            if (sw == (short) 0x9000) {
                try {
                    log.debug("sendAPDU_Get selectFiles");
                    // sendAPDU_Get is used as a probe: the loops below stop at the first file ID
                    // whose select yields null or an empty response.
                    byte[] answer = pcsc.sendAPDU_Get(selectFiles);
                    // Type 2 cards get the shorter template with the raw file ID. The other types
                    // get the one with ASCII hex digits.
                    if (pcsc.currentCardType == 2) {
                        // The code reads answer[7] and answer[8], so each non-empty select
                        // response must be at least 9 bytes long.
                        while (answer != null && answer.length > 0) {
                            //Se copian los datos del filepath
                            singleTrashMessageTC[8] = selectFiles[5];
                            singleTrashMessageTC[9] = selectFiles[6];

                            // Indicamos el tamaño del valuePTR
                            singleTrashMessageTC[15] = answer[7];
                            singleTrashMessageTC[16] = answer[8];

                            for (int i = 0; i < singleTrashMessageTC.length; i++) {
                                trashMessage.add(singleTrashMessageTC[i]);
                            }
                            // Only the low byte of the file ID advances, so the IDs probed are
                            // 0x7000, 0x7001, 0x7002 and so on, and selectFiles[5] stays 0x70.
                            selectFiles[6]++;
                            log.debug("sendAPDU_Get selectFiles");
                            answer = pcsc.sendAPDU_Get(selectFiles);
                        }
                    } else {
                        // Same walk as above, but the file ID is spelled as four ASCII characters
                        // inside the entry.
                        while (answer != null && answer.length > 0) {

                            byte temp = singleTrashMessage[16];
                            // Manejamos la extracción de 2 bytes y transformacion a ascii
                            singleTrashMessage[12] = (byte) (((selectFiles[5] & 0xF0) >> 4) + 48);
                            // Each nibble plus 48 gives '0'–'9'; only the last nibble, below, is
                            // also mapped to 'A'–'F'. Example: file 0x700B gives '7', '0', '0' and
                            // then 11 + 55 = 66, which is 'B'.
                            singleTrashMessage[13] = (byte) ((selectFiles[5] & 0x0F) + 48);
                            singleTrashMessage[14] = (byte) (((selectFiles[6] & 0xF0) >> 4) + 48);
                            singleTrashMessage[15] = (byte) (selectFiles[6] & 0x0F);
                            if (singleTrashMessage[15] < 10) // 0-9
                            {
                                singleTrashMessage[15] += 48;
                            } else // A-F
                            {
                                singleTrashMessage[15] += 55;
                            }

                            singleTrashMessage[16] = temp;

                            // Indicamos el tamaño del valuePTR
                            singleTrashMessage[21] = answer[7];
                            singleTrashMessage[22] = answer[8];

                            for (int i = 0; i < singleTrashMessage.length; i++) {
                                trashMessage.add(singleTrashMessage[i]);
                            }
                            selectFiles[6]++;
                            log.debug("sendAPDU_Get selectFiles");
                            answer = pcsc.sendAPDU_Get(selectFiles);
                        }
                    }

                    // Cerramos la trama informando de que no hay más objetos
                    trashMessage.add((byte) 0);

                    // The list now ends with its zero byte. The path is selected again from the
                    // root because the probing loop left a different DF current.
                    log.debug("sendAPDU selectMF");
                    sw = pcsc.sendAPDU(selectMF, true);
                    if (sw == (short) 0x9000) {
                        log.debug("sendAPDU selectPKCS15");
                        sw = pcsc.sendAPDU(selectPKCS15, true);

                        if (sw == (short) 0x9000) {
                            log.debug("sendAPDU selectTrash");
                            sw = pcsc.sendAPDU(selectTrash, true);
                            if (sw == (short) 0x9000) {
                                // Splits the list into UPDATE BINARY commands of at most 255
                                // bytes. Example: 300 bytes become 255 bytes at offset 0x0000 and
                                // then 45 bytes at offset 0x00FF.
                                short len = (short) trashMessage.size();
                                short intSize = 0;
                                for (short pos = 0; pos < len; pos += intSize) {

                                    intSize = (short) (len - pos);
                                    if (255 < len - pos) {
                                        intSize = 0xFF;
                                    }
                                    byte[] writeCode = new byte[intSize + 5];
                                    writeCode[0] = (byte) 0x00; // Class
                                    writeCode[1] = (byte) 0xD6; // INS 
                                    // The running offset goes into P1/P2 as a big-endian 16-bit
                                    // value, which is how UPDATE BINARY addresses the file.
                                    writeCode[2] = (byte) ((pos & 0xFF00) >> 8); // Offset 1Byte
                                    writeCode[3] = (byte) (pos & 0xFF); // Offset 2Byte
                                    writeCode[4] = (byte) intSize; // Lc
                                    for (int i = 0; i < intSize; i++) {
                                        writeCode[5 + i] = trashMessage.get(pos + i);
                                    }

                                    log.debug("sendAPDU writeCode");
                                    sw = pcsc.sendAPDU(writeCode, true);

                                    // Chunks already sent stay written when a later chunk fails,
                                    // so the trash file may hold a partial list after a false
                                    // result.
                                    if (sw != (short) 0x9000) {
                                        log.debug("FIN trashComposeTC NO OK");
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                } catch (CardException ex) {
                    log.error("Exception:", ex);
                    log.debug("FIN trashComposeTC NO OK");
                    return false;
                }
                // sw holds the last status seen, so a failed reselect of MF, 0x5015 or 0x6003
                // after the walk also ends in false.
                if (sw != (short) 0x9000) {
                    log.debug("FIN trashComposeTC NO OK");
                    return false;
                }
                log.debug("FIN trashComposeTC OK");
                return true;
            }
            log.debug("FIN trashComposeTC NO OK");
            return false;
        }
        log.debug("FIN trashComposeTC MO OK");
        return false;
    }

    /**
     * Este metodo borra el contenido de los ficheros PrKDF, PuKDF y CDF del
     * PKCS#15 mediante update binary
     *
     * @return Resultado
     */
    public boolean erasePKCS15() {

        // Blanks the PrKDF (0x6001), PuKDF (0x6002) and CDF (0x6004) in that order by writing a
        // single 0x00 at offset 0 of each. LoadDF and getPKCS15FileObjectsLength stop at a first
        // byte that is not a SEQUENCE tag, so the files then read as empty. Stops at the first
        // failure, leaving earlier files already blanked.
        log.debug("INICIO erasePKCS15");

        //SELECT MF
        byte[] selectMF = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};

        //SELECT PKCS15
        byte[] selectPKCS15 = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x50, 0x15};

        //SELECT PrkDF
        byte[] selectPrKDF = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x01};

        //Select PuKDF
        byte[] selectPuKDF = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x02};

        //Select CDF
        byte[] selectCDF = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x04};

        // UPDATE BINARY at offset 0 with Lc 1 and one data byte 0x00. Only the first byte is
        // overwritten; the old objects after it remain but lie past the end marker.
        byte[] updateBinary = {0x00, (byte) 0xD6, 0x00, 0x00, 0x01, 0x00};

        log.debug("sendAPDU selectMF");
        short sw = pcsc.sendAPDU(selectMF, true);

        if (sw == (short) 0x9000) {
            log.debug("sendAPDU selectPKCS15");
            sw = pcsc.sendAPDU(selectPKCS15, true);

            if (sw == (short) 0x9000) {
                log.debug("");
                sw = pcsc.sendAPDU(selectPrKDF, true);
                if (sw == (short) 0x9000) {
                    log.debug("sendAPDU updateBinary");
                    sw = pcsc.sendAPDU(updateBinary, true);

                    if (sw != (short) 0x9000) {
                        log.debug("FIN erasePKCS15");
                        return false;
                    } else {
                        log.debug("sendAPDU selectMF");
                        sw = pcsc.sendAPDU(selectMF, true);

                        if (sw == (short) 0x9000) {
                            log.debug("sendAPDU selectPKCS15");
                            sw = pcsc.sendAPDU(selectPKCS15, true);

                            if (sw == (short) 0x9000) {
                                log.debug("");
                                sw = pcsc.sendAPDU(selectPuKDF, true);
                                if (sw == (short) 0x9000) {
                                    log.debug("sendAPDU updateBinary");
                                    sw = pcsc.sendAPDU(updateBinary, true);

                                    if (sw != (short) 0x9000) {
                                        log.debug("FIN erasePKCS15");
                                        return false;
                                    }

                                    // MF and 0x5015 are selected again before each file because
                                    // selecting a directory file moves the current position away
                                    // from 0x5015.
                                    log.debug("sendAPDU selectMF");
                                    sw = pcsc.sendAPDU(selectMF, true);

                                    if (sw == (short) 0x9000) {
                                        log.debug("sendAPDU selectPKCS15");
                                        sw = pcsc.sendAPDU(selectPKCS15, true);

                                        if (sw == (short) 0x9000) {
                                            log.debug("");
                                            sw = pcsc.sendAPDU(selectCDF, true);
                                            if (sw == (short) 0x9000) {
                                                log.debug("sendAPDU updateBinary");
                                                sw = pcsc.sendAPDU(updateBinary, true);

                                                if (sw != (short) 0x9000) {
                                                    log.debug("FIN erasePKCS15 NO OK");
                                                    return false;
                                                }
                                                log.debug("FIN erasePKCS15 OK");
                                                return true;
                                            }
                                            log.debug("FIN erasePKCS15 NO OK");
                                            return false;
                                        }
                                        log.debug("FIN erasePKCS15 NO OK");
                                        return false;
                                    }
                                    log.debug("FIN erasePKCS15 NO OK");
                                    return false;
                                }
                                log.debug("FIN erasePKCS15 NO OK");
                                return false;
                            }
                            log.debug("FIN erasePKCS15 NO OK");
                            return false;
                        }
                        log.debug("FIN erasePKCS15 NO OK");
                        return false;
                    }
                }
                log.debug("FIN erasePKCS15 NO OK");
                return false;
            }
            log.debug("FIN erasePKCS15 NO OK");
            return false;
        }
        log.debug("FIN erasePKCS15 NO OK");
        return false;
    }

    /**
     * Este metodo borra los ficheros de clave que no estan referenciados en la
     * PrKDF, tras verificar el PIN del usuario
     *
     * @param frame Ventana padre
     * @param pk11h Tipo de PKCS11Helper
     * @return Numero de claves borradas, o -1 si no se obtuvo el PIN
     */
    public int deleteKeyFilesUnused(Frame frame, PKCS11Helper pk11h) {

        // Collects the key IDs referenced in the PrKDF and makes sure a PIN is available, asking
        // for it if needed. It verifies the PIN and selects the ICC DF, then for each ID from 1 to
        // 31 not referenced it selects file 0x01nn, probes it, and sends the delete command. Type
        // 2 cards do all of this through the secure channel. Returns -1 if no PIN was obtained,
        // otherwise the number of deletes answered with 0x9000; a failed verify or select leaves
        // 0, and a CardException returns the count reached so far.
        log.debug("INICIO deleteKeyFilesUnused");

        // -1 marks the missing-PIN result; it becomes 0 once a PIN is available.
        int pub = -1;

        byte[] verifyPIN = {0x00, 0x20, 0x00, 0x00};

        //SELECT ICC
        byte[] selectICC = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, 0x49, 0x43, 0x43, 0x2E, 0x43, 0x72, 0x79, 0x70, 0x74, 0x6F};

        //Select KeyFile
        byte[] selectFileID = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x01, 0x00};

        // The low byte (P2) is replaced with the key index in the loop below.
        byte[] commandDeleteKey = {(byte) 0x90, (byte) 0xE4, 0x00, 0x00};

        // P2 of this probe is also replaced with the key index in the loop.
        byte[] getPublicKey = {0x00, 0x46, (byte) 0x81, 0x00, 0x00};

        ArrayList<Byte> excludedKeyIds = new ArrayList<>();

        try {

            log.debug("");
            // Item 119 is the INTEGER stored by decodeCommonKeyAttributes. Only its first byte is
            // kept as the key file index, so multi-byte values are reduced to that byte.
            ArrayList<InfoObject> prkdf_list = getPrKDFInfo();
            if (prkdf_list != null) {
                prkdf_list.stream().map((prkdf_list1) -> prkdf_list1.getItem(119)).filter((item) -> item != null).forEach((item) -> {
                    excludedKeyIds.add(item[0]);
                });
            }

            // The dialog runs synchronously on the calling thread via run(). Its result is stored
            // in pk11h so later calls skip the prompt; a cancelled dialog presumably leaves it
            // null and the method returns -1.
            if (pk11h.passwordProtection == null) {
                PasswordDialogRunnable runnable2 = new PasswordDialogRunnable(frame, 0, false);
                runnable2.run();
                pk11h.passwordProtection = runnable2.getPasswordProtection();
            }
            if (pk11h.passwordProtection != null) {
                pub = 0;
                ArrayList<Byte> commandVerify = new ArrayList<>();
                for (int i = 0; i < verifyPIN.length; i++) {
                    commandVerify.add(verifyPIN[i]);
                }
                char[] pin = pk11h.passwordProtection.getPassword();
                // VERIFY with Lc set to the PIN length, each char cut to its low byte. Example:
                // PIN "1234" gives 00 20 00 00 04 31 32 33 34.
                commandVerify.add((byte) pin.length);
                for (int i = 0; i < pk11h.passwordProtection.getPassword().length; i++) {
                    commandVerify.add((byte) pin[i]);
                }

                short sw;
                boolean channelOk = true;

                pcsc.conectar();

                // Type 2 needs a secure channel of variant 0, and a second attempt is made if the
                // first handshake fails.
                if (pcsc.currentCardType == 2) {
                    channelOk = setChannel((byte) 0);
                    if (!channelOk) {
                        channelOk = setChannel((byte) 0);
                    }
                }
                if (channelOk) {
                    if (pcsc.currentCardType == 2) {
                        log.debug("secChannelEncodeAPDU(commandVerify)");
                        byte[] secAPDU = secChannelEncodeAPDU(commandVerify);

                        log.debug("sendAPDU_Get");
                        byte[] answer = pcsc.sendAPDU_Get(secAPDU);

                        log.debug("secChannelDecodeResponse");
                        sw = secChannelDecodeResponse(answer);
                    } else {
                        log.debug("sendAPDU commandVerify");
                        sw = pcsc.sendAPDU(pcsc.toByteArray(commandVerify), false);
                    }

                    // Nothing is deleted unless the PIN is accepted; the count then stays 0.
                    if (sw == (short) 0x9000) {
                        if (pcsc.currentCardType == 2) {
                            log.debug("secChannelEncodeAPDU(selectICC)");
                            byte[] secAPDU = secChannelEncodeAPDU(pcsc.toListByte(selectICC));

                            log.debug("sendAPDU_Get");
                            byte[] answer = pcsc.sendAPDU_Get(secAPDU);

                            log.debug("secChannelDecodeResponse");
                            sw = secChannelDecodeResponse(answer);

                        } else {
                            //Select ICC File
                            log.debug("");
                            sw = pcsc.sendAPDU(selectICC, true);
                        }

                        if (sw == (short) 0x9000) {
                            // Key file indexes 1–31 are tried; an index is skipped when the PrKDF
                            // lists it.
                            for (byte i = 1; i < 32; i++) {

                                boolean found = false;

                                for (Byte excludedKeyId : excludedKeyIds) {
                                    if (excludedKeyId == i) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (!found) {
                                    // One index drives three commands. Example: i = 5 selects file
                                    // 0x0105 and sets P2 = 0x05 in both the probe and the delete.
                                    commandDeleteKey[3] = i;
                                    selectFileID[6] = i;
                                    getPublicKey[3] = i;

                                    if (pcsc.currentCardType == 2) {
                                        log.debug("secChannelEncodeAPDU(selectFileID)");
                                        byte[] secAPDU = secChannelEncodeAPDU(pcsc.toListByte(selectFileID));

                                        log.debug("sendAPDU_Get");
                                        byte[] answer = pcsc.sendAPDU_Get(secAPDU);

                                        log.debug("secChannelDecodeResponse");
                                        sw = secChannelDecodeResponse(answer);
                                    } else {
                                        //Select KeyFile   
                                        log.debug("sendAPDU selectFileID");
                                        sw = pcsc.sendAPDU(selectFileID, false);
                                    }
                                    if (sw == (short) 0x9000) {

                                        if (pcsc.currentCardType == 2) {
                                            log.debug("secChannelEncodeAPDU(getPublicKey)");
                                            byte[] secAPDU = secChannelEncodeAPDU(pcsc.toListByte(getPublicKey));

                                            log.debug("sendAPDU_Get");
                                            byte[] answer = pcsc.sendAPDU_Get(secAPDU);

                                            log.debug("secChannelDecodeResponse");
                                            sw = secChannelDecodeResponse(answer);
                                        } else {
                                            log.debug("sendAPDU getPublicKey");
                                            sw = pcsc.sendAPDU(getPublicKey, false);
                                        }

                                        // The key file is deleted when the probe answers 0x9000 or
                                        // 0x6D00. Any other status skips the index without
                                        // counting it.
                                        if (sw == 0x6D00 || sw == (short) 0x9000) {

                                            //Delete Public Private Key Files
                                            if (pcsc.currentCardType == 2) {
                                                log.debug("secChannelEncodeAPDU(commandDeleteKey)");
                                                byte[] secAPDU = secChannelEncodeAPDU(pcsc.toListByte(commandDeleteKey));

                                                log.debug("sendAPDU_Get");
                                                byte[] answer = pcsc.sendAPDU_Get(secAPDU);

                                                log.debug("secChannelDecodeResponse");
                                                sw = secChannelDecodeResponse(answer);
                                            } else {
                                                log.debug("sendAPDU commandDeleteKey");
                                                sw = pcsc.sendAPDU(commandDeleteKey, true);

                                            }
                                            if (sw == (short) 0x9000) {
                                                // Se borro la clave
                                                pub++;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (CardException ex) {
            // After a CardException the method still returns the count reached so far.
            log.error("Exception:", ex);
            log.debug("INICIO deleteKeyFilesUnused NO OK");
        }
        log.debug("INICIO deleteKeyFilesUnused OK");
        return pub;
    }

    /**
     * Este metodo añade el padding 7816 hasta un multiplo de 8 bytes
     *
     * @param data Valor para realizar el padding
     */
    private void addPadding_7816(ArrayList<Byte> data) {
        // padding ISO9797 metodo2
        data.add((byte) 0x80);
        // Padding is ISO 9797-1 method 2: one 0x80, then zeros up to a multiple of 8. Example: 5
        // bytes grow to 8, and 8 bytes grow to 16, since the 0x80 is always added.
        while (data.size() % 8 != 0) {
            data.add((byte) 0x00);
        }
    }

    /**
     * Este metodo antepone el tag y la longitud al valor para formar un TLV
     *
     * @param tag Identificador TLV
     * @param value Value TLV
     */
    private void buildTLV(byte tag, ArrayList<Byte> value)
    {
        /* cabecera: tag y longitud en 1, 2 o 3 bytes */
        byte[] tagLen = new byte[4];
        // Prepends the tag and a DER length to the list in place, so the caller's list becomes the
        // full TLV.
        int tlLen;
        tagLen[0] = tag;
        // Lengths below 0x80 use one byte. Lengths up to 0xFF use 0x81 LL, and longer ones use
        // 0x82 HH LL. Example: 200 bytes give the header 87 81 C8.
        if (value.size() < 0x80) {
            tagLen[1] = (byte) value.size();
            tlLen = 2;
        } else if (value.size() < 0x100) {
            tagLen[1] = (byte) 0x81;
            tagLen[2] = (byte) value.size();
            tlLen = 3;
        } else {
            tagLen[1] = (byte) 0x82;
            tagLen[2] = (byte) (value.size() >> 8);
            tagLen[3] = (byte) (value.size() & 0xFF);
            tlLen = 4;
        }

        // Inserting byte i at index i keeps the header in order ahead of the old value.
        for (int i = 0; i < tlLen; i++) {
            value.add(i, tagLen[i]);
        }
    }

    /**
     * Este metodo realiza el cifrado del triple DES (DES_EDE2_CBC)
     */
    private void DES_EDE2_cipher() {
        // Builds the 24-byte key K1‖K2‖K1 from the 16-byte m_kenc, which is two-key triple DES.
        ArrayList<Byte> keyBytes = new ArrayList<>();
        for (int i = 0; i < m_kenc.length; i++) {
            keyBytes.add(m_kenc[i]);
        }
        for (int i = 0; i < 8; i++) {
            keyBytes.add(m_kenc[i]);
        }

        try {
            SecretKey key = new SecretKeySpec(pcsc.toByteArray(keyBytes), "DESede");
            // CBC with an all-zero IV and no padding. The caller must pad data to a multiple of 8
            // first, which secChannelEncodeAPDU does with addPadding_7816.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            // The ciphertext replaces the shared data field, and the caller keeps working on it.
            data = pcsc.toListByte(cipher.doFinal(pcsc.toByteArray(data)));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            log.error("Exception: ", e);
        }
    }

    /**
     * Este metodo calcula el MAC de los datos y lo deja en cc
     *
     * @param data Valor de entrada
     */
    private void computeMAC(ArrayList<Byte> data) {

        try {
            // Increments the counter as an unsigned 64-bit number before the MAC is computed, so
            // both commands and responses advance it.
            BigInteger tmp = new BigInteger(1, m_ssc);
            tmp = tmp.add(BigInteger.ONE);
            m_ssc = tmp.toByteArray();
            // BigInteger.toByteArray can add a sign byte (9 bytes) or drop leading zeros (fewer
            // than 8). Both cases are brought back to 8 bytes. Example: 00…00FF + 1 yields [01
            // 00], stored as 00 00 00 00 00 00 01 00. From FF…FF the ninth byte is dropped and the
            // counter wraps to zero.
            if (m_ssc.length == 9) {
                m_ssc = Arrays.copyOfRange(m_ssc, 1, m_ssc.length);
            } else if (m_ssc.length < 8) {
                byte[] ssc = new byte[8];
                System.arraycopy(m_ssc, 0, ssc, 8 - m_ssc.length, m_ssc.length);
                m_ssc = ssc;
            }

            // ISO 9797-1 MAC algorithm 3: single-DES CBC chaining under Ka, then a final decrypt
            // with Kb and encrypt with Ka.
            SecretKey key_ka = new SecretKeySpec(m_kmac, 0, 8, "DES");
            SecretKey key_kb = new SecretKeySpec(m_kmac, 8, 8, "DES");

            Cipher mac_Ka = Cipher.getInstance("DES/ECB/NoPadding");
            Cipher mac_Kb = Cipher.getInstance("DES/ECB/NoPadding");

            mac_Ka.init(Cipher.ENCRYPT_MODE, key_ka);
            mac_Kb.init(Cipher.DECRYPT_MODE, key_kb);
            // The counter acts as the first block of the chain. Each pass encrypts the running
            // value and XORs the next 8 data bytes, and the Ka step after the loop encrypts the
            // last XOR result.
            byte[] ccAux = m_ssc;
            byte[] dataAux = pcsc.toByteArray(data);
            // Input length must be a multiple of 8; both callers pad with addPadding_7816 first.
            for (int offset = 0; offset < data.size(); offset += 8) {
                ccAux = mac_Ka.doFinal(ccAux);
                ccAux = Utilities.xorArrays(ccAux, Arrays.copyOfRange(dataAux, offset, offset + 8));
            }
            ccAux = mac_Ka.doFinal(ccAux, 0, 8);
            ccAux = mac_Kb.doFinal(ccAux, 0, 8);
            ccAux = mac_Ka.doFinal(ccAux, 0, 8);
            // Only the first m_macLen bytes are kept. Example: with m_macLen 4, cc holds 4 bytes.
            cc = pcsc.toListByte(Arrays.copyOfRange(ccAux, 0, m_macLen));
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            log.error("Exception: ", ex);
        }
    }

    /**
     * Este metodo realiza la decodificacion del canal seguro de la respuesta de
     * la tarjeta
     *
     * @param answer Respuesta de la tarjeta
     * @return Resultado
     */
    private short secChannelDecodeResponse(byte[] answer) {
        // Checks a secure-messaging response: an optional 0x87 object, a 0x99 object with the
        // status word, and a 0x8E object with the MAC over everything before it. Returns the
        // card's status word, or -1 for null input, bad structure, wrong lengths or a MAC
        // mismatch. It does not decrypt; the cryptogram of a 0x87 object is left in the data
        // field.
        DecodeAux decode;
        if (answer == null) {
            return -1;
        }
        try {
            // getTLV reports the header size in nextPosition and the value length in length.
            decode = getTLV(answer);
        } catch (PKCS11Exception ex) {
            log.error("Exception: ", ex);
            return -1;
        }

        int offset = decode.nextPosition;
        int dataLen = decode.length;
        byte tag = decode.tag;

        if (tag == (byte) 0x87) {
            // The value is a padding-indicator byte 0x01 plus a cryptogram that is a multiple of
            // 8, so its length modulo 8 must be 1. Example: 01 plus 16 bytes gives 17.
            if ((dataLen % 8) != 1 || answer[offset] != 0x01) {
                return -1;
            }
            data = pcsc.toListByte(Arrays.copyOfRange(answer, offset + 1, offset + dataLen));
            offset += dataLen;

            try {
                // Offsets from this decode are relative to the sliced array, which is why they are
                // added to offset.
                decode = getTLV(Arrays.copyOfRange(answer, offset, answer.length));
            } catch (PKCS11Exception ex) {
                log.error("Exception: ", ex);
            }

            offset += decode.nextPosition;
            dataLen = decode.length;
            tag = decode.tag;
        }
        if (tag != (byte) 0x99) {
            return -1;
        }
        if (dataLen != 2) {
            return -1;
        }
        // Combines SW1 and SW2 into a short. Example: 90 00 gives 0x9000, which is negative as a
        // signed short, so callers compare with (short) 0x9000.
        short sw = (short) ((answer[offset] << 8) + (answer[offset + 1] & 0xFF));

        offset += dataLen;

        // The MAC covers the response from its start through the 0x99 object. Example: 99 02 90 00
        // is padded to 99 02 90 00 80 00 00 00.
        ArrayList<Byte> mac_input = pcsc.toListByte(Arrays.copyOfRange(answer, 0, offset));
        addPadding_7816(mac_input);

        try {
            decode = getTLV(Arrays.copyOfRange(answer, offset, answer.length));
        } catch (PKCS11Exception ex) {
            log.error("Exception: ", ex);
        }

        offset += decode.nextPosition;
        dataLen = decode.length;
        tag = decode.tag;

        if (tag != (byte) 0x8E) {
            return -1;
        }

        // The MAC object must have exactly the configured MAC length.
        if (dataLen != m_macLen) {
            return -1;
        }

        // Computing the MAC increments m_ssc, which keeps the counter in step with the card for
        // the next command.
        computeMAC(mac_input);
        // The computed MAC is compared with every byte after the 0x8E header, so any trailing
        // bytes also cause -1.
        if (!Arrays.equals(pcsc.toByteArray(cc), Arrays.copyOfRange(answer, offset, answer.length))) {
            return -1;
        }

        return sw;
    }

    /**
     * Este metodo codifica un comando APDU para el canal seguro
     *
     * @param apdu Comando APDU
     * @return Resultado
     */
    private byte[] secChannelEncodeAPDU(ArrayList<Byte> apdu) {
        // Wraps a plain APDU (CLA INS P1 P2, then Lc with data or just Le) for secure messaging.
        // It encrypts any data into a 0x87 object or turns Le into a 0x97 object, then adds a 0x8E
        // MAC over the header and those objects. Example: VERIFY with a 4-byte PIN pads to 8
        // bytes, encrypts to 8, becomes 87 09 01 plus 8 bytes (11 bytes), and with 8E 04 plus the
        // MAC (6 bytes) gives Lc 0x11. Returns null when the length byte does not match the data.
        ArrayList<Byte> apduFinal = new ArrayList<>();
        // Everything after byte 4 is taken as command data, so the APDU must have at least 5
        // bytes; verifyInCryptoDF appends a 0x00 for this reason.
        data = pcsc.toListByte(Arrays.copyOfRange(pcsc.toByteArray(apdu), 5, apdu.size()));
        // A fresh cc list; computeMAC replaces it below.
        cc = new ArrayList<>();

        if (data.size() > 0L) {
            // Accepts Lc equal to the data size, or an extended form in which Lc is 0x00 and two
            // leading length bytes equal the remaining size; those two bytes are removed.
            if (apdu.get(4) != data.size()) {
                if ((apdu.get(4) != (byte) 0x00) || (data.size() <= 2L) || ((data.get(0) << 8) + data.get(1) != data.size() - 2)) {
                    return null;
                }
                data.remove(0);
                data.remove(0);
            }
            addPadding_7816(data);
            DES_EDE2_cipher();
            // 0x01 is the padding-indicator byte that secChannelDecodeResponse expects at the
            // start of a 0x87 value on responses.
            data.add(0, (byte) 0x01);
            buildTLV((byte) 0x87, data);
        } else {
            // With no data, byte 4 is Le. The comparison is on a signed byte, so only Le values
            // 1–127 produce the 97 01 Le object.
            if (apdu.get(4) > 0L) {
                // Mostramos le de expected data response
                data.add(apdu.get(4));
                buildTLV((byte) 0x97, data);
            }
        }

        ArrayList<Byte> mac_input = new ArrayList<>();
        // Setting the low bits of CLA to 0x0C marks secure messaging. The same CLA goes into the
        // MAC input and the sent header, so both sides MAC identical bytes.
        mac_input.add((byte) (apdu.get(0) | 0x0C));
        for (int i = 1; i < 4; i++) {
            mac_input.add(apdu.get(i));
        }
        // The header is padded to a full block by itself, and the data objects are padded
        // separately after it.
        addPadding_7816(mac_input);
        if (data.size() > 0L) {
            data.stream().forEach((data1) -> {
                mac_input.add(data1);
            });
            addPadding_7816(mac_input);
        }

        computeMAC(mac_input);

        // cc becomes 8E, length, MAC.
        buildTLV((byte) 0x8E, cc);

        apduFinal.add((byte) (apdu.get(0) | 0x0C));
        for (int i = 1; i < 4; i++) {
            apduFinal.add(apdu.get(i));
        }
        // Lc covers the data objects and the MAC object. At 256 bytes or more the extended form 00
        // HH LL is used. No Le byte is added after the data.
        if (data.size() + cc.size() < 0x100) {
            apduFinal.add((byte) (data.size() + cc.size()));
        } else {
            apduFinal.add((byte) 0);
            apduFinal.add((byte) ((data.size() + cc.size()) >> 8));
            apduFinal.add((byte) ((data.size() + cc.size()) & 0xFF));
        }
        data.stream().forEach((data1) -> {
            apduFinal.add(data1);
        });
        cc.stream().forEach((cc1) -> {
            apduFinal.add(cc1);
        });

        return pcsc.toByteArray(apduFinal);
    }

    /**
     * Drops the handshake material from channelData on both exit paths of setChannel. The session
     * fields m_kenc, m_kmac, m_ssc and m_macLen are not touched.
     */
    void freeChannelData(ChannelData channelData) {
        channelData.PK_RCAicc.m_n = null;
        channelData.PK_RCAicc.m_e = null;
        channelData.PK_RCA_AUT_keyRef = null;
        channelData.C_CV_CA_CS_AUT = null;
        channelData.PK_CA_CS_AUT_keyRef = null;
        channelData.C_CV_IFD_AUT = null;
        channelData.IFD_keyRef = null;
        channelData.SN_IFD = null;
        channelData.PK_IFD_AUT_keyRef = null;
        channelData.SK_ICC_AUT_keyRef = null;
        channelData.SK_IFD_AUT.m_n = null;
        channelData.SK_IFD_AUT.m_d = null;
        channelData.SK_IFD_AUT.m_e = null;
    }

    /**
     * Este metodo establece el canal seguro con la tarjeta
     *
     * @param type Variante de configuracion del canal
     * @return Resultado
     */
    private boolean setChannel(byte type) {

        // Sets up the secure channel. It reads two card certificates, lets the card verify the
        // terminal certificates with MANAGE SECURITY ENVIRONMENT and PERFORM SECURITY OPERATION,
        // and checks the card certificates locally. It then runs INTERNAL AUTHENTICATE (card
        // proves its key and sends Kicc) and EXTERNAL AUTHENTICATE (terminal sends Kifd). Session
        // keys and the counter come from the random values and Kicc XOR Kifd. Returns false at the
        // first failed step, leaving the previous session fields unchanged.
        log.debug("INICIO setChannel type=" + type);

        ChannelData channelData = new ChannelData();

        // 8-byte card serial; byte 0 stays zero and bytes 1–7 receive the 7 bytes returned by the
        // 0x90 0xB8 command.
        byte[] sn_ICC = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

        // type picks the configuration variant; only card types 2, 3 and 4 have a configuration in
        // loadChannelData.
        loadChannelData(channelData, type);

        try {
            if (!selectFileByName("Master.File")) {
                return false;
            }

            if (!selectFile((short) 0x6020)) {
                return false;
            }

            // File 0x6020 holds the certificate later checked against the configured root key, and
            // 0x601F the card certificate checked against the key taken from that first
            // certificate.
            byte[] C_CAicc_AUT = readEF_sequence((short) 0x0000, (short) 0x0000);
            if (!selectFile((short) 0x601F)) {
                return false;
            }
            byte[] C_ICC_AUT = readEF_sequence((short) 0x0000, (short) 0x0000);

            byte[] apduAux = {(byte) 0x90, (byte) 0xB8, 0x00, 0x00, 0x07};
            byte[] answer = pcsc.sendAPDU_Get(apduAux);

            if (answer == null) {
                return false;
            }

            for (int i = 1; i < sn_ICC.length; i++) {
                sn_ICC[i] = answer[i - 1];
            }

            ArrayList<Byte> apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x22);
            apduArray.add((byte) 0x81);
            apduArray.add((byte) 0xB6);
            apduArray.add((byte) channelData.PK_RCA_AUT_keyRef.length);
            for (int i = 0; i < channelData.PK_RCA_AUT_keyRef.length; i++) {
                apduArray.add(channelData.PK_RCA_AUT_keyRef[i]);
            }

            // MANAGE SECURITY ENVIRONMENT (00 22 81 B6) selects the root key reference so that the
            // following PERFORM SECURITY OPERATION (00 2A 00 AE) checks the intermediate
            // certificate from the configuration.
            short sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);
            if (sw != (short) 0x9000) {
                return false;
            }

            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x2A);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0xAE);
            apduArray.add((byte) channelData.C_CV_CA_CS_AUT.length);
            for (int i = 0; i < channelData.C_CV_CA_CS_AUT.length; i++) {
                apduArray.add(channelData.C_CV_CA_CS_AUT[i]);
            }
            sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);
            if (sw != (short) 0x9000) {
                return false;
            }

            // The same pair again: the key just loaded by the card then checks the terminal's own
            // certificate C_CV_IFD_AUT.
            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x22);
            apduArray.add((byte) 0x81);
            apduArray.add((byte) 0xB6);
            apduArray.add((byte) channelData.PK_CA_CS_AUT_keyRef.length);
            for (int i = 0; i < channelData.PK_CA_CS_AUT_keyRef.length; i++) {
                apduArray.add(channelData.PK_CA_CS_AUT_keyRef[i]);
            }
            sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);

            if (sw != (short) 0x9000) {
                return false;
            }

            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x2A);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0xAE);
            apduArray.add((byte) channelData.C_CV_IFD_AUT.length);
            for (int i = 0; i < channelData.C_CV_IFD_AUT.length; i++) {
                apduArray.add(channelData.C_CV_IFD_AUT[i]);
            }
            sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);
            if (sw != (short) 0x9000) {
                return false;
            }

            // Chain check on the terminal side: root key from the configuration, then the CA
            // certificate, then the card certificate, whose RSA key is used for the rest of the
            // handshake.
            RSA_PublicKey PK_CAicc_AUT = verify_X509_cert(C_CAicc_AUT, channelData.PK_RCAicc);
            if (PK_CAicc_AUT == null) {
                return false;
            }

            RSA_PublicKey PK_ICC_AUT = verify_X509_cert(C_ICC_AUT, PK_CAicc_AUT);
            if (PK_ICC_AUT == null) {
                return false;
            }

            // MANAGE SECURITY ENVIRONMENT (00 22 C1 A4) with both key references concatenated; Lc
            // is the sum of their lengths.
            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x22);
            apduArray.add((byte) 0xC1);
            apduArray.add((byte) 0xA4);
            apduArray.add((byte) (channelData.PK_IFD_AUT_keyRef.length + channelData.SK_ICC_AUT_keyRef.length));
            for (int i = 0; i < channelData.PK_IFD_AUT_keyRef.length; i++) {
                apduArray.add(channelData.PK_IFD_AUT_keyRef[i]);
            }

            for (int i = 0; i < channelData.SK_ICC_AUT_keyRef.length; i++) {
                apduArray.add(channelData.SK_ICC_AUT_keyRef[i]);
            }
            sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);
            if (sw != (short) 0x9000) {
                return false;
            }

            // 8 random bytes from the terminal; bytes 4–7 later seed half of the sequence counter.
            byte[] rnd_IFD = new byte[8];
            new SecureRandom().nextBytes(rnd_IFD);

            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x88);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x00);
            // INTERNAL AUTHENTICATE data is 16 bytes: the random followed by SN_IFD, which assumes
            // SN_IFD has 8 bytes.
            apduArray.add((byte) 0x10);
            for (int i = 0; i < rnd_IFD.length; i++) {
                apduArray.add(rnd_IFD[i]);
            }

            for (int i = 0; i < channelData.SN_IFD.length; i++) {
                apduArray.add(channelData.SN_IFD[i]);
            }

            answer = pcsc.sendAPDU_Get(pcsc.toByteArray(apduArray));
            if (answer == null) {
                return false;
            }

            byte[] cryptedData = answer;
            // The card's answer is opened by two raw RSA steps: first with the terminal private
            // key, then with the card public key, giving the signed block.
            cryptedData = RSA_private(channelData.SK_IFD_AUT, cryptedData);

            byte[] plainData = RSA_public(PK_ICC_AUT, cryptedData);

            // The block is expected to be 128 bytes; a result of any other size has its first byte
            // removed, which handles the extra sign byte from toByteArray.
            if (plainData.length != 0x80) {
                plainData = Arrays.copyOfRange(plainData, 1, plainData.length);
            }
            ArrayList<Byte> hashIn = new ArrayList<>();

            // Expected layout of the 128-byte block: 0x6A at 0, message bytes 1–106, SHA-1 at
            // 107–126, 0xBC at 127. The hash input is the message plus rnd_IFD and SN_IFD.
            for (int i = 1; i < plainData.length - 21; i++) {
                hashIn.add(plainData[i]);
            }

            for (int i = 0; i < rnd_IFD.length; i++) {
                hashIn.add(rnd_IFD[i]);
            }

            for (int i = 0; i < channelData.SN_IFD.length; i++) {
                hashIn.add(channelData.SN_IFD[i]);
            }

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                log.error("Exception: ", ex);
            }
            if (digest == null) {
                return false;
            }

            digest.reset();
            digest.update(pcsc.toByteArray(hashIn));
            byte[] hash = digest.digest();

            byte[] plainAux = Arrays.copyOfRange(plainData, plainData.length - 21, plainData.length - 1);

            // If the header, trailer or hash do not match, the card may have returned n − s
            // instead of s, so the second form is tried before giving up.
            if (plainData[0] != 0x6A || plainData[plainData.length - 1] != (byte) 0xBC || !Arrays.equals(hash, plainAux)) {

                BigInteger a = new BigInteger(1, cryptedData);
                a = PK_ICC_AUT.m_n.subtract(a);

                cryptedData = a.toByteArray();
                plainData = RSA_public(PK_ICC_AUT, cryptedData);
                if (plainData.length != 0x80) {
                    plainData = Arrays.copyOfRange(plainData, 1, plainData.length);
                }
                hashIn = new ArrayList<>();

                for (int i = 1; i < plainData.length - 21; i++) {
                    hashIn.add(plainData[i]);
                }

                for (int i = 0; i < rnd_IFD.length; i++) {
                    hashIn.add(rnd_IFD[i]);
                }

                for (int i = 0; i < channelData.SN_IFD.length; i++) {
                    hashIn.add(channelData.SN_IFD[i]);
                }

                digest.reset();
                digest.update(pcsc.toByteArray(hashIn));
                hash = digest.digest();

                plainAux = Arrays.copyOfRange(plainData, plainData.length - 21, plainData.length - 1);

                if (plainData[0] != 0x6A || plainData[plainData.length - 1] != (byte) 0xBC || !Arrays.equals(hash, plainAux)) {
                    return false;
                }
            }

            // Kicc is the 32 bytes just before the hash. Example: in a 128-byte block it spans
            // indexes 75–106.
            byte[] Kicc = Arrays.copyOfRange(plainData, plainData.length - 20 - 1 - 32, plainData.length - 20 - 1);

            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x84);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x08);

            // GET CHALLENGE (00 84 00 00 08) returns the card's 8-byte random, which feeds the
            // hash below and half of the counter.
            byte[] rnd_ICC = pcsc.sendAPDU_Get(pcsc.toByteArray(apduArray));

            // 74 random bytes, chosen so the block built below is 1 + 74 + 32 + 20 + 1 = 128
            // bytes.
            byte[] PRND = new byte[0x4A];
            new SecureRandom().nextBytes(PRND);

            byte[] Kifd = new byte[0x20];
            new SecureRandom().nextBytes(Kifd);

            // The hash input is PRND, Kifd, the card random and the card serial, in that order.
            hashIn = new ArrayList<>();
            for (int i = 0; i < PRND.length; i++) {
                hashIn.add(PRND[i]);
            }

            for (int i = 0; i < Kifd.length; i++) {
                hashIn.add(Kifd[i]);
            }

            for (int i = 0; i < rnd_ICC.length; i++) {
                hashIn.add(rnd_ICC[i]);
            }

            for (int i = 0; i < sn_ICC.length; i++) {
                hashIn.add(sn_ICC[i]);
            }

            digest.reset();
            digest.update(pcsc.toByteArray(hashIn));
            hash = digest.digest();

            // Block layout: 0x6A, PRND, Kifd, the SHA-1 hash, then 0xBC.
            ArrayList<Byte> plainList = new ArrayList<>();
            plainList.add((byte) 0x6A);
            for (int i = 0; i < PRND.length; i++) {
                plainList.add(PRND[i]);
            }

            for (int i = 0; i < Kifd.length; i++) {
                plainList.add(Kifd[i]);
            }

            for (int i = 0; i < hash.length; i++) {
                plainList.add(hash[i]);
            }

            plainList.add((byte) 0xBC);

            // Signs the block with the terminal private key, keeps the smaller of s and n − s,
            // then encrypts that with the card public key for EXTERNAL AUTHENTICATE.
            cryptedData = RSA_private(channelData.SK_IFD_AUT, pcsc.toByteArray(plainList));

            BigInteger ia = new BigInteger(1, cryptedData);
            BigInteger ib = channelData.SK_IFD_AUT.m_n.subtract(ia);

            cryptedData = ia.min(ib).toByteArray();

            cryptedData = RSA_public(PK_ICC_AUT, cryptedData);

            // As above, a result that is not 128 bytes loses its leading byte so that Lc stays
            // 0x80.
            if (cryptedData.length != 0x80) {
                cryptedData = Arrays.copyOfRange(cryptedData, 1, cryptedData.length);
            }

            apduArray = new ArrayList<>();
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x82);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) 0x00);
            apduArray.add((byte) cryptedData.length);
            for (int i = 0; i < cryptedData.length; i++) {
                apduArray.add(cryptedData[i]);
            }
            // EXTERNAL AUTHENTICATE (00 82 00 00); only if the card accepts it are session keys
            // derived.
            sw = pcsc.sendAPDU(pcsc.toByteArray(apduArray), true);
            if (sw != (short) 0x9000) {
                return false;
            }

            // Shared 32-byte secret: Kicc XOR Kifd.
            byte[] Kifd_icc = Utilities.xorArrays(Kicc, Kifd);
            // Counter appended to the secret before hashing: 00000001 derives the encryption key
            // and 00000002 the MAC key, each the first 16 bytes of its SHA-1 digest.
            byte[] counter_C = {
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x01
            };
            hashIn = new ArrayList<>();

            for (int i = 0; i < Kifd_icc.length; i++) {
                hashIn.add(Kifd_icc[i]);
            }

            for (int i = 0; i < counter_C.length; i++) {
                hashIn.add(counter_C[i]);
            }

            digest.reset();
            digest.update(pcsc.toByteArray(hashIn));
            m_kenc = Arrays.copyOfRange(digest.digest(), 0, 16);

            counter_C[3] = 2;

            hashIn = new ArrayList<>();

            for (int i = 0; i < Kifd_icc.length; i++) {
                hashIn.add(Kifd_icc[i]);
            }

            for (int i = 0; i < counter_C.length; i++) {
                hashIn.add(counter_C[i]);
            }

            digest.reset();
            digest.update(pcsc.toByteArray(hashIn));
            m_kmac = Arrays.copyOfRange(digest.digest(), 0, 16);

            // Counter = last 4 bytes of the card random followed by the last 4 bytes of the
            // terminal random. Example: m_ssc[0..3] = rnd_ICC[4..7] and m_ssc[4..7] =
            // rnd_IFD[4..7].
            for (int i = 4; i < 8; i++) {
                m_ssc[i - 4] = rnd_ICC[i];
                m_ssc[i] = rnd_IFD[i];
            }

            // From here on secChannelEncodeAPDU and secChannelDecodeResponse use the new keys,
            // counter and MAC length.
            m_macLen = channelData.MAC_Len;

            // Free no more necesary datas
            freeChannelData(channelData);

            log.debug("FIN setChannel");
            return true;
        } catch (PKCS11Exception | CardException e) {
            // PKCS11Exception comes from readEF_sequence and CardException from the transfers;
            // either one fails the handshake.
            log.error("Exception", e);
            // Free no more necesary datas
            freeChannelData(channelData);
            log.debug("FIN setChannel");
            return false;
        }

    }

    /**
     * Strips PKCS#1 v1.5 type-1 padding from a block whose leading zero byte was already dropped
     * by toByteArray. It skips the block-type byte and the 0xFF run, then skips the 15-byte digest
     * prefix and the separator, returning what follows (the hash). Only the prefix length is used;
     * its bytes are not compared.
     */
    private byte[] pkcs1_5_Unpad(byte[] resultArray) {
        byte[] sha1DigestInfo = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
        int idx = 1;

        while (resultArray[idx] == (byte) 0xFF && idx < resultArray.length - 1) {
            idx++;
        }

        // idx points at the 0x00 separator. Adding 15 lands on the last prefix byte, so idx + 1 is
        // the first hash byte.
        idx += sha1DigestInfo.length;

        return Arrays.copyOfRange(resultArray, idx + 1, resultArray.length);
    }

    /**
     * Metodo para la operacion RSA con clave privada
     *
     * @param key Clave
     * @param in Valor para decodificar
     * @return Resultado
     */
    private byte[] RSA_private(RSA_PrivateKey key, byte[] in) {
        // Raw RSA without padding: in^d mod n. The result from toByteArray may carry a sign byte
        // or lack leading zeros, which callers adjust for.
        BigInteger x = new BigInteger(1, in);
        BigInteger e = key.m_d;
        BigInteger m = key.m_n;

        BigInteger result = x.modPow(e, m);

        return result.toByteArray();
    }

    /**
     * Metodo para la operacion RSA con clave publica
     *
     * @param key Clave
     * @param in Valor para decodificar
     * @return Resultado
     */
    private byte[] RSA_public(RSA_PublicKey key, byte[] in) {
        // Raw RSA without padding: in^e mod n, with the same length caveats as RSA_private.
        BigInteger x = new BigInteger(1, in);
        BigInteger e = key.m_e;
        BigInteger m = key.m_n;

        BigInteger result = x.modPow(e, m);

        return result.toByteArray();
    }

    /**
     * Metodo para la verificacion de un cerificado RSA Publico
     *
     * @param X509_certificate Certificado X509 para validar
     * @param caKey Clave para la verificacion
     * @return Resultado
     */
    private RSA_PublicKey verify_X509_cert(byte[] X509_certificate, RSA_PublicKey caKey) {
        // Checks a certificate signature with caKey and returns the subject RSA key, or null when
        // the signature algorithm is not accepted or the hash does not match. The certificate is
        // split into its to-be-signed part, algorithm identifier and signature.
        RSA_PublicKey rsa = new RSA_PublicKey();
        ArrayList<TLV> decoded = decodeAllTlv(X509_certificate);
        decoded = decodeAllTlv(decoded.get(0).value);
        byte[] toBeSignedDec = decoded.get(0).tlv;
        byte[] sigAlgDec = decoded.get(1).value;
        // BerDecode reads from the bt field, so the algorithm identifier contents are placed there
        // first, starting with the OID tag 0x06.
        bt = sigAlgDec;
        int signAlgOID[] = BerDecode();
        byte[] signature = decoded.get(2).value;

        // Accepts only OIDs whose components 5 and 6 are 1 and 5, and verifies those with SHA-1.
        if (signAlgOID[5] == 1 && signAlgOID[6] == 5) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException ex) {
                log.error("Exception: ", ex);
            }
            if (digest == null) {
                return null;
            }

            digest.reset();
            digest.update(toBeSignedDec);
            byte[] tbs_hash = digest.digest();
            byte[] plain = RSA_public(caKey, signature);

            plain = pkcs1_5_Unpad(plain);

            if (!Arrays.equals(tbs_hash, plain)) {
                return null;
            }

            // Walks the to-be-signed structure to its seventh element, the public key info. It
            // skips the first byte of the key bit string (the unused-bits count) and decodes the
            // inner SEQUENCE into modulus and exponent.
            decoded = decodeAllTlv(toBeSignedDec);
            decoded = decodeAllTlv(decoded.get(0).value);
            decoded = decodeAllTlv(decoded.get(6).value);

            byte[] aux = decoded.get(1).value;
            decoded = decodeAllTlv(Arrays.copyOfRange(aux, 1, aux.length));
            decoded = decodeAllTlv(decoded.get(0).value);
            rsa.m_n = new BigInteger(1, decoded.get(0).value);
            rsa.m_e = new BigInteger(1, decoded.get(1).value);
            return rsa;
        } else {
            return null;
        }
    }

    /**
     * Decodifica una longitud BER en forma corta
     *
     * @return Resultado
     */
    private int BERLength() {
        // Reads one length byte from bt and returns a short-form length. The byte 0x80 gives -1,
        // and other long-form bytes give 0 without consuming their length bytes, so BerDecode
        // rejects OIDs that do not use a short-form length.
        int length = 0;
        byte b = bt[0];
        bt = Arrays.copyOfRange(bt, 1, bt.length);

        if ((b & (byte) 0x80) != (byte) 0x80) {
            length = b;
        } else {
            int lengthBytes = b & 0x7F;
            if (lengthBytes == 0) {
                return -1;
            }
        }
        return length;
    }

    private int BERLengthDecode() {
        int length;
        if ((length = BERLength()) == -1) {
            return -1;
        }

        return length;
    }

    /**
     * Reads one base-128 subidentifier from bt. It returns the number of bytes used in length and
     * the value in nextPosition. Example: 86 48 gives (6 << 7) + 0x48 = 840 in 2 bytes.
     */
    private DecodeAux DecodeValue() {
        byte b;
        int i = 0;
        int v = 0;
        DecodeAux decode = new DecodeAux();

        do {
            b = bt[0];
            bt = Arrays.copyOfRange(bt, 1, bt.length);
            i++;

            v <<= 7;
            v += b & 0x7F;
        } while ((b & 0x80) == 0x80);
        decode.length = i;
        decode.nextPosition = v;
        return decode;
    }

    /**
     * Decodifica un OID codificado en BER
     *
     * @return Resultado
     */
    private int[] BerDecode() {
        // Decodes an OID from bt into its integer components, or returns null when the tag is not
        // 0x06, the length is less than 1, or a subidentifier runs past the length.
        ArrayList<Integer> m_values = new ArrayList<>();
        // first byte is type, should be 0x06 for OID
        byte b = bt[0];
        if (b != (byte) 0x06) {
            return null;
        }
        bt = Arrays.copyOfRange(bt, 1, bt.length);
        int length = BERLengthDecode();
        if (length < 1) {
            return null;
        }

        b = bt[0];
        bt = Arrays.copyOfRange(bt, 1, bt.length);
        length--;

        // The first content byte packs the first two components as 40·a + b. Example: 0x2A gives 1
        // and 2.
        m_values.add(b / 40);
        m_values.add(b % 40);

        int v, valueLen;

        while (length > 0) {
            DecodeAux decode = DecodeValue();
            valueLen = decode.length;
            v = decode.nextPosition;
            if (valueLen > length) {
                return null;
            }

            length -= valueLen;
            m_values.add(v);
        }
        return pcsc.toIntArray(m_values);
    }

    /**
     * Actualiza los datos de un fichero EF, divide los comandos si la capacidad
     * de memoria de datos de la tarjeta es inferior al tamano mandado y los
     * manda
     *
     * @param inOffset Offset
     * @param data Data a ser mandado si no cabe en un mensaje se dividen
     * @return Resultado
     */
    private boolean updateBinary(short inOffset, byte[] data) {
        // Writes data to the selected EF from inOffset in UPDATE BINARY commands of at most 255
        // bytes, stopping at the first status other than 0x9000. Example: 600 bytes are sent as
        // 255 at offset 0, 255 at offset 255 and 90 at offset 510. Empty data still sends one
        // command with Lc 0.
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        int n = 0;

        short length = (short) data.length;

        do {
            pbSendBuffer.clear();
            pbSendBuffer.add((byte) 0x00); // CLA
            pbSendBuffer.add((byte) 0xD6); // INS
            pbSendBuffer.add((byte) ((inOffset & 0xFF00) >> 8)); // Offset 1Byte
            pbSendBuffer.add((byte) (inOffset & 0xFF)); // Offset 2Byte
            pbSendBuffer.add((byte) ((length > 255) ? 0xFF : length)); // Lc
            for (int i = n; i < n + (pbSendBuffer.get(4) & 0xFF); i++) {
                pbSendBuffer.add(data[i]);
            }
            length -= (pbSendBuffer.get(4) & 0xFF);
            inOffset += (pbSendBuffer.get(4) & 0xFF);
            n += (pbSendBuffer.get(4) & 0xFF);
            short sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
            if (sw != (short) 0x9000) {
                return false;
            }
        } while (length > 0);

        return true;
    }

    /**
     * SELECT by name (P1 0x04), with each char cut to its low byte and Lc set to the name length.
     */
    private boolean selectFileByName(char[] name) {
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        pbSendBuffer.add((byte) 0x00);
        pbSendBuffer.add((byte) 0xA4);
        pbSendBuffer.add((byte) 0x04);
        pbSendBuffer.add((byte) 0x00);

        pbSendBuffer.add((byte) name.length);

        for (int i = 0; i < name.length; i++) {
            pbSendBuffer.add((byte) name[i]);
        }

        short sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
        return sw == (short) 0x9000;
    }

    /**
     * Same as the char[] variant, taking a String.
     */
    private boolean selectFileByName(String name) {
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        pbSendBuffer.add((byte) 0x00);
        pbSendBuffer.add((byte) 0xA4);
        pbSendBuffer.add((byte) 0x04);
        pbSendBuffer.add((byte) 0x00);

        pbSendBuffer.add((byte) name.length());
        char[] nameAux = name.toCharArray();
        for (int i = 0; i < nameAux.length; i++) {
            pbSendBuffer.add((byte) nameAux[i]);
        }

        short sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
        return sw == (short) 0x9000;
    }

    /**
     * SELECT by 2-byte file ID (P1 0x00) relative to the current DF; true only for status 0x9000.
     */
    private boolean selectFile(short FileID) {
        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        pbSendBuffer.add((byte) 0x00); // CLA
        pbSendBuffer.add((byte) 0xA4); // INS
        pbSendBuffer.add((byte) 0x00);
        pbSendBuffer.add((byte) 0x00);
        pbSendBuffer.add((byte) 0x02); // Lc

        pbSendBuffer.add((byte) ((FileID & 0xFF00) >> 8));
        pbSendBuffer.add((byte) (FileID & 0xFF));

        short sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
        return sw == (short) 0x9000;
    }

    /**
     * Selects 0x5015 and then the given file, relative to whatever DF is current when called.
     */
    private boolean selectPKCS15File(short PKCS15File) {
        if (selectFile((short) 0x5015)) {
            if (selectFile(PKCS15File)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lee la secuencia de bytes de un fichero EF
     *
     * @param id File ID, cero si ya esta seleccionado
     * @param startOffset Offset del inicio de la secuencia
     * @return Datos leidos
     * @throws PKCS11Exception
     */
    private byte[] readEF_sequence(short id, short startOffset) throws PKCS11Exception {

        // Reads a whole DER SEQUENCE from an EF. It reads a 4-byte header, uses getTLV for the
        // header and value sizes, and reads the rest in pieces of at most 250 bytes. Example:
        // header 30 82 01 F4 gives 4 + 500 = 504 bytes, read as 4, then 250 at offset 4, then 250
        // at offset 254. Throws PKCS11Exception with code 32 when the first byte is not 0x30 or a
        // read fails.
        ArrayList<Byte> answer = null;

        try {
            // The file is selected only when id is non-zero and the top bit of startOffset is
            // clear; otherwise the current file is read.
            if (((startOffset & 0x8000) != 0x8000) && (id != (short) 0x0)) {
                selectFile(id);
            }

            try {
                answer = readBinary(startOffset, (short) 4);
            } catch (CardException ex) {
                log.error("Exception: ", ex);
            }

            if ((startOffset & 0x8000) == 0x8000) {
                startOffset &= 0x0000FF;
            }

            if (answer == null || answer.get(0) != (byte) 0x30) {
                throw new PKCS11Exception(32L, null);
            }
            DecodeAux decode = getTLV(pcsc.toByteArray(answer));
            long tlLen = decode.nextPosition;
            long dataLen = decode.length + tlLen;
            long len;

            for (long offset = startOffset + 4; offset < startOffset + dataLen; offset += len) {

                len = Math.min(startOffset + dataLen - offset, 0xFAL);
                try {
                    answer.addAll(readBinary((short) offset, (short) len));
                } catch (CardException ex) {
                    log.error("Exception: ", ex);
                    throw new PKCS11Exception(32L, null);
                }
            }
            return pcsc.toByteArray(answer);
        } catch (PKCS11Exception e) {
            log.error("Exception: ", e);
            // Errors with these two specific codes are rethrown as code 32; all other
            // PKCS11Exception codes pass through unchanged.
            if (e.getErrorCode() == -2146407680L || (e.getErrorCode() & ~0xFFL) == -2146407424L) {
                throw new PKCS11Exception(32L, null);
            } else {
                throw e;
            }
        }
    }

    /**
     * Parses one tag and length from the start of tlv. length is the value size and nextPosition
     * the header size, which is the offset of the value. Short form, 81 LL and 82 HH LL are
     * handled; a two-byte tag is read when the low five bits of the first byte are all set, but
     * only its last byte is stored. Example: 87 81 90 gives length 144 and nextPosition 3.
     */
    private DecodeAux getTLV(byte[] tlv) throws PKCS11Exception {
        int idx = 0;
        DecodeAux pTL_dataLen = new DecodeAux();
        int tag = tlv[idx++];
        if ((tag & 0x1F) == 0x1F) {
            tag = (tag << 8) | (tlv[idx++]);
        }
        pTL_dataLen.tag = (byte) tag;

        byte tlvAux = tlv[idx];
        if (tlvAux != (byte) 0x81 && tlvAux != (byte) 0x82) {
            pTL_dataLen.length = tlv[idx];
            pTL_dataLen.nextPosition = idx + 1;
            return pTL_dataLen;
        } else if (tlvAux == (byte) 0x81) {
            pTL_dataLen.length = tlv[idx + 1] & 0xff;
            pTL_dataLen.nextPosition = idx + 2;
            return pTL_dataLen;
        } else if (tlvAux == (byte) 0x82) {
            pTL_dataLen.length = (tlv[idx + 1] << 8) + (tlv[idx + 2] & 0xff);
            pTL_dataLen.nextPosition = idx + 3;
            return pTL_dataLen;
        }

        throw new PKCS11Exception(32L, null);
    }

    /**
     * Reads inLength bytes from the selected EF in READ BINARY commands, each asking for at most
     * 255 bytes. The next offset advances by the number of bytes actually returned. Example: 300
     * bytes with full answers are read as 255 and then 45. Returns null if any response is null.
     */
    private ArrayList<Byte> readBinary(short inOffset, short inLength) throws CardException {
        ArrayList<Byte> dataAux = new ArrayList<>();

        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        do {

            pbSendBuffer.clear();
            pbSendBuffer.add((byte) 0x00); // CLA
            pbSendBuffer.add((byte) 0xB0); // INS
            pbSendBuffer.add((byte) ((inOffset & 0xFF00) >> 8)); // Offset 1Byte
            pbSendBuffer.add((byte) (inOffset & 0xFF)); // Offset 2Byte
            pbSendBuffer.add((byte) ((inLength > 255) ? 0xFF : inLength)); // Le

            byte[] response = pcsc.sendAPDU_Get(pcsc.toByteArray(pbSendBuffer));

            if (response == null) {
                return null;
            }

            byte[] array = response;
            for (int i = 0; i < array.length; i++) {
                dataAux.add(array[i]);
            }

            inLength -= array.length;
            inOffset += array.length;

        } while (inLength > 0);
        return dataAux;
    }

    /**
     * Parses a one-byte tag and a short-form or 1–2-byte long-form length. nextPosition is the
     * offset just past the value, so the value starts at nextPosition − length. Example: 30 81 90
     * gives length 144 and nextPosition 147. Returns null for input under 2 bytes or for 0 or 3+
     * length bytes.
     */
    private DecodeAux decodeTlvLengthPos(byte[] tlv) {
        int dataPos = 2;
        int length = 0;

        if (tlv.length < 2) {
            return null;
        }

        if ((tlv[1] & 0x80) == 0) {
            length = tlv[1];
        } else {
            int lengthBytes = tlv[1] & 0x7F;
            if (tlv.length < 2) {
                return null;
            }
            if (lengthBytes <= 0 || lengthBytes >= 3) {
                return null;
            }
            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) + (tlv[i + 2] & 0xff);
            }
            dataPos += lengthBytes;
        }

        int nextPos = dataPos + length;
        DecodeAux decode = new DecodeAux();
        decode.length = length;
        decode.nextPosition = nextPos;
        return decode;
    }

    /**
     * Same result as decodeTlvLengthPos.
     */
    private DecodeAux decodeTlvLength(byte[] tlv) {
        return decodeTlvLengthPos(tlv);
    }

    /**
     * Returns the header size (2, 3 or 4) of a TLV, or -1 under the same conditions in which
     * decodeTlvLengthPos returns null.
     */
    private int decodeTlvHeadLength(byte[] tlv) {
        int length = 0;
        int dataPos = 2;

        if (tlv.length < 2) {
            return -1;
        }
        if ((tlv[1] & 0x80) == 0) {
            length = tlv[1];
        } else {
            int lengthBytes = (tlv[1] & 0x7F);
            if (tlv.length < 2) {
                return -1;
            }
            if (lengthBytes <= 0 || lengthBytes >= 3) {
                return -1;
            }

            for (int i = 0; i < lengthBytes; i++) {
                length = (length << 8) + tlv[i + 2];
            }
            dataPos += lengthBytes;
        }
        return dataPos;
    }

    /**
     * Measures the objects at the start of the selected file by skipping consecutive 0x30 objects
     * until a different first byte, such as the 0x00 end marker written by this class. Example:
     * two objects with 2-byte headers and 0x40 and 0x50 value bytes give 0x42 + 0x52 = 148.
     */
    private int getPKCS15FileObjectsLength() throws CardException {
        int offset = 0;

        byte[] aux = pcsc.toByteArray(readBinary((short) offset, (short) 4));

        while (aux[0] == (byte) 0x30) {
            DecodeAux decode = decodeTlvLength(aux);
            int head = decodeTlvHeadLength(aux);

            offset += decode.length + head;

            aux = pcsc.toByteArray(readBinary((short) offset, (short) 4));
        }
        return offset;
    }

    // Get_Tag_length 
    short GTL(ArrayList<Byte> Tag) {
        // Total TLV size from the header bytes in Tag: 2 + value length, or 2 + number of length
        // bytes + value length in long form. Example: 30 20 gives 34, and 30 82 01 00 gives 2 + 2
        // + 256 = 260.
        short Length = 0;
        char i = 0;
        if ((Tag.get(1) & 0x80) == 0) {
            Length = (short) (Tag.get(1) + 2);
        } else {
            for (i = 0; i < (Tag.get(1) & 0x7F); i++) {
                Length *= 256;
                Length += (short) (Tag.get((i + 2)) & 0xFF);
            }
            Length += 2;
            Length += (Tag.get(1) & 0x7F);
        }

        return Length;
    }

    /**
     * Lee los objetos de datos del DF indicado
     *
     * @param wDF File ID del DF
     * @return Datos leidos
     */
    public byte[] LoadDF(short wDF) {

        // Selects MF, then the application by the 12-byte name in select, then DF wDF. It
        // concatenates every full object whose first byte is 0x30 or 0xA0–0xAF, reading from
        // offset 0 until another tag or a read error. Returns an empty array when any select
        // fails.
        char[] select = {0xA0, 0x00, 0x00, 0x00, 0x63, 'P', 'K', 'C', 'S', '-', '1', '5'};

        short FileOffset = 0;

        ArrayList<Byte> TagTlv = null;
        ArrayList<Byte> Buf = new ArrayList<>();
        ArrayList<Byte> BufAux = null;

        if (!selectFileByName("Master.File")) {
            return pcsc.toByteArray(Buf);
        }

        if (!selectFileByName(select)) {
            return pcsc.toByteArray(Buf);
        }

        if (!selectFile(wDF)) {
            return pcsc.toByteArray(Buf);
        }

        do {
            try {
                // 4 bytes de cabecera de tag + length
                TagTlv = readBinary(FileOffset, (short) 4);
            } catch (CardException ex) {
                log.error("Exception:", ex);
                break;
            }
            if (TagTlv == null || TagTlv.isEmpty()
                    || (TagTlv.get(0) != 0x30 && (TagTlv.get(0) & 0xF0) != 0xa0)) {
                break;
            }
            // Each object is read whole from its own start, so the 4-byte header is read twice;
            // FileOffset then moves to the next object.
            short Length = GTL(TagTlv);
            try {
                BufAux = readBinary(FileOffset, Length);
            } catch (CardException ex) {
                log.error("Exception:", ex);
                break;
            }
            Buf.addAll(BufAux);
            FileOffset += Length;

        } while (TagTlv.get(0) == 0x30
                || (TagTlv.get(0) & 0xF0) == 0xa0);

        return pcsc.toByteArray(Buf);
    }

    /**
     * Returns all consecutive SEQUENCE objects of a PKCS#15 file. It is null when the select fails
     * or the file starts with something other than 0x30, which is how erasePKCS15 leaves a file.
     */
    public byte[] readPKCS15File(short FileID) throws CardException {
        byte[] pkcs15_file_data = null;

        if (selectPKCS15File(FileID)) {
            int length = getPKCS15FileObjectsLength();
            if (length > 0) {
                pkcs15_file_data = pcsc.toByteArray(readBinary((short) 0, (short) length));
            }
        }
        return pkcs15_file_data;
    }

    /**
     * Decodes the first TLV in tlv. tlvObject gets the first byte as its tag and the full encoding
     * as its tlv; the returned DecodeAux carries a copy of the value in data and the end offset in
     * nextPosition. Returns null when fewer than 2 bytes remain.
     */
    private DecodeAux decodeTlv(byte[] tlv, TLV tlvObject) {
        int length = 0;

        if (tlv.length < 2) {
            return null;
        }

        tlvObject.tag = tlv[0];
        DecodeAux decode = decodeTlvLengthPos(tlv);
        int dataPos = decode.nextPosition - decode.length;
        if (tlv.length < dataPos + length) {
            return null;
        } // malformed berTlv

        byte[] dataAux = new byte[decode.length];

        for (int i = 0; i < decode.length; i++) {
            dataAux[i] = tlv[dataPos + i];
        }
        decode.data = dataAux;

        tlvObject.tlv = Arrays.copyOfRange(tlv, 0, dataPos + decode.length);
        return decode;
    }

    /**
     * Splits back-to-back TLVs into a list, tracking the absolute offset of each element in
     * lengthAux. It stops at the first part that cannot be decoded, such as one trailing byte.
     * Example: 30 03 02 01 05 04 00 00 gives two elements, the second with an empty value, and the
     * final 0x00 is ignored.
     */
    private ArrayList<TLV> decodeAllTlv(byte[] data) {
        ArrayList<TLV> tlvs = new ArrayList<>();
        int lengthAux = 0;
        byte[] working = data;

        while (working.length > 0) {
            TLV tlv = new TLV();
            DecodeAux decode = decodeTlv(working, tlv);
            if (decode == null) {
                return tlvs;
            }
            tlv.value = decode.data;
            tlvs.add(tlv);
            lengthAux += decode.nextPosition;
            working = Arrays.copyOfRange(data, lengthAux, data.length);
        }
        return tlvs;
    }

    /**
     * data is the full first element. Its children are stored by tag: 0x0C or 0x14 under 100, 0x03
     * under 101, 0x04 under 110, 0x02 under 111, 0x30 under 112. Other tags are skipped, and
     * addItem keeps only the first value per key.
     */
    private void decodeCommonObjectAttributes(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0x14 || lTlv2.get(0).tag == (byte) 0x0C) {
                info.addItem(100, lTlv2.get(0).value);
            } else {
                if (lTlv2.get(0).tag == (byte) 0x03) {
                    info.addItem(101, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x04) {
                    info.addItem(110, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x02) {
                    info.addItem(111, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x30) {
                    info.addItem(112, lTlv2.get(0).value);
                }
            }
            lTlv2.remove(0);
        }
    }

    /**
     * Same tag-to-key mapping as decodeCommonObjectAttributes; enumeratePKCS15CertificateStruct
     * uses this one for type 2 cards.
     */
    private void decodeTCCommonObjectAttributes(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0x0c || lTlv2.get(0).tag == (byte) 0x14) {
                info.addItem(100, lTlv2.get(0).value);
            } else {
                if (lTlv2.get(0).tag == (byte) 0x03) {
                    info.addItem(101, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x04) {
                    info.addItem(110, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x02) {
                    info.addItem(111, lTlv2.get(0).value);
                } else if (lTlv2.get(0).tag == (byte) 0x30) {
                    info.addItem(112, lTlv2.get(0).value);
                }
            }
            lTlv2.remove(0);
        }
    }

    /**
     * Stores children of the second element by tag: 0x04 under 102, 0x01 under 113, 0x30 under
     * 112. A 112 already stored from the object attributes takes precedence, because addItem
     * ignores repeated keys.
     */
    private void decodeCommonCertificateAttributes(byte[] data, InfoObject info) {

        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0x04) {
                info.addItem(102, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x01) {
                info.addItem(113, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x30) {
                info.addItem(112, lTlv2.get(0).value);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * Same mapping as decodeCommonCertificateAttributes, used for type 2 cards.
     */
    private void decodeTCCommonCertificateAttributes(byte[] data, InfoObject info) {

        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0x04) {
                info.addItem(102, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x01) {
                info.addItem(113, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x30) {
                info.addItem(112, lTlv2.get(0).value);
            }
            lTlv2.remove(0);
        }
    }

    /* Decodifica los common key attributes: id, modificable y los atributos opcionales */
    private void decodeCommonKeyAttributes(byte[] data, InfoObject info) {

        // The first two children are stored as 102 and 117 whatever their tags, so at least two
        // children are required. Later children map by tag: 0x01 to 116, 0x03 to 118, 0x02 to 119,
        // 0x18 to 120, and for 0xA1 the value of its first inner element to 121.
        // deleteKeyFilesUnused reads 119.
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        info.addItem(102, lTlv2.get(0).value);
        info.addItem(117, lTlv2.get(1).value);
        lTlv2.remove(0);
        lTlv2.remove(0);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0x01) {
                info.addItem(116, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x03) {
                info.addItem(118, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x02) {
                info.addItem(119, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0x18) {
                info.addItem(120, lTlv2.get(0).value);
            } else if (lTlv2.get(0).tag == (byte) 0xA1) {
                ArrayList<TLV> lTlv3 = decodeAllTlv(lTlv2.get(0).value);
                info.addItem(121, lTlv3.get(0).value);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * Each child not tagged 0xA0 is decoded as an X.509 name into info.
     */
    private void decodeCommonPrivateKeyAttributes(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag != (byte) 0xA0) {
                decodeX509Name(lTlv2.get(0).value, info);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * data is a full TLV. A 0x30 path stores its whole value, its first child value, and then each
     * other child as length (tag 0x80) or position. A 0x13 string is stored as a URL, and 0xA3 is
     * parsed with its result discarded. The tags 0xA0–0xA2 store nothing.
     */
    private void decodeObjectValue(byte[] data, InfoObject info) {
        byte[] value = data;
        if (value[0] != (byte) 0xA0 && value[0] != (byte) 0xA1 && value[0] != (byte) 0xA2) {
            ArrayList<TLV> lTlv = decodeAllTlv(value);
            if (value[0] == (byte) 0x30) // Si tag  y la variable value es igual a 0x30
            {
                ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

                info.addItem(Constants.TAG_P15_PATH, lTlv.get(0).value);
                info.addItem(Constants.TAG_P15_PATH_VALUE, lTlv2.get(0).value);
                lTlv2.remove(0);

                while (!lTlv2.isEmpty()) {
                    if (lTlv2.get(0).tag == (byte) 0x80) {
                        info.addItem(Constants.TAG_P15_PATH_LEN, lTlv2.get(0).value);
                    } else {
                        info.addItem(Constants.TAG_P15_PATH_POS, lTlv2.get(0).value);
                    }
                    lTlv2.remove(0);
                }
            } else if (value[0] == 0x13) { // Si tag y la variable value es igual a 0x13
                info.addItem(Constants.TAG_P15_URL, lTlv.get(0).value);
            } else if (value[0] == (byte) 0xA3) { //Tag especial no controlado
                decodeAllTlv(lTlv.get(0).value);
            }
        }
    }

    /**
     * Folds the bytes big-endian into an int, each byte added as a signed value. Example: 55 04 03
     * gives 0x550403 = 5571587. It yields the numeric keys under which decodeX509Name stores
     * attributes.
     */
    private int convertToIntFromWipedUcharVector(byte[] v) {
        int i = 0;
        for (int j = 0; j < v.length; j++) {
            i <<= 8;
            i += v[j];
        }
        return i;
    }

    /**
     * Walks a Name: SETs (0x31) holding SEQUENCEs (0x30) that hold an OID (0x06) and a value. Each
     * value is stored under the integer form of its OID content bytes, and elements with other
     * tags are skipped.
     */
    private void decodeX509Name(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag != (byte) 0x31) {
                lTlv2.remove(0);
                continue;
            }

            lTlv.clear();
            lTlv = decodeAllTlv(lTlv2.get(0).value);

            while (!lTlv.isEmpty()) {
                if (lTlv.get(0).tag != (byte) 0x30) {
                    lTlv.remove(0);
                    continue;
                }

                ArrayList<TLV> lTlv3 = decodeAllTlv(lTlv.get(0).value);
                if (lTlv3.get(0).tag != (byte) 0x06) {
                    continue;
                }
                byte[] type = lTlv3.get(0).value;
                lTlv3.remove(0);
                byte[] value = lTlv3.get(0).value;
                lTlv3.remove(0);

                info.addItem(convertToIntFromWipedUcharVector(type), value);
                lTlv.remove(0);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * The first child of the type-specific attributes goes to decodeObjectValue as a full TLV. The
     * remaining ones map by tag: 0xA1 to 107 and 0xA0 to 108 (both also decoded as names), and
     * 0x02 to 109.
     */
    private void decodeCertAttributes(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv.get(0).value);

        lTlv.clear();

        decodeObjectValue(lTlv2.get(0).tlv, info);
        lTlv2.remove(0);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0xA1) {
                info.addItem(107, lTlv2.get(0).value);
                decodeX509Name(lTlv2.get(0).value, info);
            } else if (lTlv2.get(0).tag == (byte) 0xA0) {
                info.addItem(108, lTlv2.get(0).value);
                decodeX509Name(lTlv2.get(0).value, info);
            }
            if (lTlv2.get(0).tag == (byte) 0x02) {
                info.addItem(109, lTlv2.get(0).value);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * Same as decodeCertAttributes but one level deeper, as type 2 cards nest the attributes
     * inside an extra element.
     */
    private void decodeTCCertAttributes(byte[] data, InfoObject info) {
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        ArrayList<TLV> lTlv3 = decodeAllTlv(lTlv.get(0).value);
        ArrayList<TLV> lTlv2 = decodeAllTlv(lTlv3.get(0).value);

        lTlv.clear();

        decodeObjectValue(lTlv2.get(0).tlv, info);
        lTlv2.remove(0);

        while (!lTlv2.isEmpty()) {
            if (lTlv2.get(0).tag == (byte) 0xA1) {
                info.addItem(107, lTlv2.get(0).value);
                decodeX509Name(lTlv2.get(0).value, info);
            } else if (lTlv2.get(0).tag == (byte) 0xA0) {
                info.addItem(108, lTlv2.get(0).value);
                decodeX509Name(lTlv2.get(0).value, info);
            }
            if (lTlv2.get(0).tag == (byte) 0x02) {
                info.addItem(109, lTlv2.get(0).value);
            }
            lTlv2.remove(0);
        }
    }

    /**
     * data is the value of one CDF entry, expected to hold three elements: common object, common
     * certificate and certificate-type attributes. Card type 1 and type 2 use different decoders,
     * other types return an empty InfoObject, and null is returned when nothing decodes.
     */
    private InfoObject enumeratePKCS15CertificateStruct(byte[] data) {
        InfoObject info = new InfoObject();
        ArrayList<TLV> lTlv = decodeAllTlv(data);

        if (lTlv == null || lTlv.isEmpty()) {
            return null;
        }

        byte[] commonObjectAttributes = lTlv.get(0).tlv;
        byte[] commonCertificateAttributes = lTlv.get(1).tlv;
        byte[] certAttributes = lTlv.get(2).tlv;

        if (pcsc.currentCardType == 1) {
            decodeCommonObjectAttributes(commonObjectAttributes, info);
            decodeCommonCertificateAttributes(commonCertificateAttributes, info);
            decodeCertAttributes(certAttributes, info);
        } else if (pcsc.currentCardType == 2) {
            decodeTCCommonObjectAttributes(commonObjectAttributes, info);
            decodeTCCommonCertificateAttributes(commonCertificateAttributes, info);
            decodeTCCertAttributes(certAttributes, info);
        }

        return info;
    }

    /**
     * Decodes the common object and common key attributes of one PuKDF entry; the entry must have
     * at least three elements because the third one's tag is read.
     */
    private InfoObject enumeratePKCS15PublicKeyStruct(byte[] data) {
        InfoObject info = new InfoObject();
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        byte[] commonPublicKeyAttributes = null;

        if (lTlv == null || lTlv.isEmpty()) {
            return null;
        }

        byte[] commonObjectAttributes = lTlv.get(0).tlv;
        byte[] commonKeyAttributes = lTlv.get(1).tlv;
        if (lTlv.get(2).tag == (byte) 0xA0) {
            commonPublicKeyAttributes = lTlv.get(2).value;
        }
        decodeCommonObjectAttributes(commonObjectAttributes, info);

        decodeCommonKeyAttributes(commonKeyAttributes, info);

        return info;
    }

    /**
     * Like the public-key case, but a non-empty third element tagged 0xA0 is also decoded for name
     * attributes.
     */
    private InfoObject enumeratePKCS15PrivateKeyStruct(byte[] data) {
        InfoObject info = new InfoObject();
        ArrayList<TLV> lTlv = decodeAllTlv(data);
        byte[] commonPrivateKeyAttributes = null;

        if (lTlv == null || lTlv.isEmpty()) {
            return null;
        }

        byte[] commonObjectAttributes = lTlv.get(0).tlv;
        byte[] commonKeyAttributes = lTlv.get(1).tlv;
        if (lTlv.get(2).tag == (byte) 0xA0) {
            commonPrivateKeyAttributes = lTlv.get(2).value;
        }

        decodeCommonObjectAttributes(commonObjectAttributes, info);
        decodeCommonKeyAttributes(commonKeyAttributes, info);
        if (commonPrivateKeyAttributes != null && commonPrivateKeyAttributes.length != 0) {
            decodeCommonPrivateKeyAttributes(commonPrivateKeyAttributes, info);
        }

        return info;
    }

    /**
     * Decodes each top-level entry's value and keeps the entry's full encoding in data, which lets
     * updateBinaryPKCS15File write entries back unchanged. Entries that give null are left out.
     */
    private ArrayList<InfoObject> parsePKCS15File(byte[] pkcs15_file_data) {
        ArrayList<InfoObject> list = new ArrayList<InfoObject>();

        ArrayList<TLV> lTlv = decodeAllTlv(pkcs15_file_data);
        if (lTlv != null && lTlv.size() > 0) {

            for (; !lTlv.isEmpty();) {
                InfoObject infoObject = enumeratePKCS15CertificateStruct(lTlv.get(0).value);
                if (infoObject != null) {
                    infoObject.data = lTlv.get(0).tlv;
                    list.add(infoObject);
                }
                lTlv.remove(0);
            }
        }
        return (list);
    }

    /**
     * Same loop as parsePKCS15File, using the public-key decoder.
     */
    private ArrayList<InfoObject> parsePKCS15FilePuK(byte[] pkcs15_file_data) {
        ArrayList<InfoObject> list = new ArrayList<InfoObject>();

        ArrayList<TLV> lTlv = decodeAllTlv(pkcs15_file_data);
        if (lTlv != null && lTlv.size() > 0) {

            for (; !lTlv.isEmpty();) {
                InfoObject infoObject = enumeratePKCS15PublicKeyStruct(lTlv.get(0).value);
                if (infoObject != null) {
                    infoObject.data = lTlv.get(0).tlv;
                    list.add(infoObject);
                }
                lTlv.remove(0);
            }
        }

        return (list);
    }

    /**
     * Same loop as parsePKCS15File, using the private-key decoder.
     */
    private ArrayList<InfoObject> parsePKCS15FilePrK(byte[] pkcs15_file_data) {
        ArrayList<InfoObject> list = new ArrayList<InfoObject>();

        ArrayList<TLV> lTlv = decodeAllTlv(pkcs15_file_data);
        if (lTlv != null && lTlv.size() > 0) {

            for (; !lTlv.isEmpty();) {
                InfoObject infoObject = enumeratePKCS15PrivateKeyStruct(lTlv.get(0).value);
                if (infoObject != null) {
                    infoObject.data = lTlv.get(0).tlv;
                    list.add(infoObject);
                }
                lTlv.remove(0);
            }
        }

        return (list);
    }

    /**
     * Obtiene la información de las claves públicas almacenadas en la PuKDF
     * de la tarjeta
     *
     * @return Lista con la información de todas las claves públicas
     * encontradas
     * @throws CardException
     */
    public ArrayList<InfoObject> getPuKDFInfo() throws CardException {
        // Reads file 0x6002 under 0x5015; null when the file cannot be selected or holds no
        // objects.
        ArrayList<InfoObject> cdf_list = null;

        byte[] file = readPKCS15File((short) 0x6002);

        if (file != null) {
            cdf_list = parsePKCS15FilePuK(file);
        }

        return (cdf_list);
    }

    /**
     * Obtiene la información de las claves privadas almacenadas en la PrKDF
     * de la tarjeta
     *
     * @return Lista con la información de todas las claves privadas
     * encontradas
     * @throws CardException
     */
    public ArrayList<InfoObject> getPrKDFInfo() throws CardException {
        // Reads file 0x6001 under 0x5015; null when the file cannot be selected or holds no
        // objects.
        ArrayList<InfoObject> cdf_list = null;

        byte[] file = readPKCS15File((short) 0x6001);

        if (file != null) {
            cdf_list = parsePKCS15FilePrK(file);
        }

        return (cdf_list);
    }

    /**
     * Obtiene la información de los eventos almacenados en la tarjeta
     *
     * @return Respuesta de la tarjeta, o null si hubo error
     */
    public byte[] leerEventos() {
        // GET DATA (00 CA 01 00, Le 00) sent in plain form; returns the raw response, or null on
        // CardException.
        byte[] answer = null;

        byte[] apdu = {0x00, (byte) 0xCA, 0x01, 0x00, 0x00};

        try {
            answer = pcsc.sendAPDU_Get(apdu);
        } catch (CardException ex) {
            log.error("Exception: ", ex);
        }

        return answer;
    }

    /**
     * Verifica el PIN frente a la tarjeta
     *
     * @param passwordProtection
     * @param type
     * @return Resultado
     */
    public short verifyPIN(KeyStore.PasswordProtection passwordProtection, byte type) {
        // For card types 2, 3 and 4, opens a secure channel with variant type (retrying once) and
        // sends VERIFY wrapped; other types send VERIFY in plain form. Returns the card status, 0
        // when the channel could not be set up, and -1 for a missing or invalid secured response.
        // Example: PIN "1234" is sent as 00 20 00 00 04 31 32 33 34 before wrapping.
        short sw = 0;

        boolean channelOk = true;
        byte[] verifyPIN = {0x00, 0x20, 0x00, 0x00};

        if ((pcsc.currentCardType == 2 || pcsc.currentCardType == 4 || pcsc.currentCardType == 3)) {

            channelOk = setChannel(type);
            if (!channelOk) {
                channelOk = setChannel(type);
            }
        }

        ArrayList<Byte> commandVerify = new ArrayList<>();

        for (int i = 0; i < verifyPIN.length; i++) {
            commandVerify.add(verifyPIN[i]);
        }

        char[] pinChar = passwordProtection.getPassword();
        commandVerify.add((byte) pinChar.length);
        for (int i = 0; i < passwordProtection.getPassword().length; i++) {
            commandVerify.add((byte) pinChar[i]);
        }

        if (channelOk) {
            byte[] answer = null;
            if (pcsc.currentCardType == 2 || pcsc.currentCardType == 4 || pcsc.currentCardType == 3) {
                byte[] secAPDU = secChannelEncodeAPDU(commandVerify);

                try {
                    answer = pcsc.sendAPDU_Get(secAPDU);
                } catch (CardException ex) {
                    log.error("Exception: ", ex);
                }

                sw = secChannelDecodeResponse(answer);
            } else {
                sw = pcsc.sendAPDU(pcsc.toByteArray(commandVerify), false);
            }
        }
        return sw;
    }

    /**
     * Verifica el PUK frente a la tarjeta
     *
     * @param passwordProtection
     * @param passwordProtectionPIN
     * @param type
     * @return Palabra de estado, o 2 si falla la seleccion
     */
    public short verifyPUK(KeyStore.PasswordProtection passwordProtection, KeyStore.PasswordProtection passwordProtectionPIN, byte type) {
        // Selects MF and then file 0x0000, returning 2 if either select fails. It then sends the
        // 0x90 0x2C command in plain form with PUK, a length byte and the new PIN, and returns its
        // status. Example: an 8-char PUK and a 4-char PIN give Lc = 8 + 1 + 4 = 13.
        short sw = 0;

        byte[] commandUnlockCard = {(byte) 0x90, 0x2C, 0x00, 0x00};
        byte[] commandSelectPin = {0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x00};

        byte[] commandSelectMaster = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0B, 0x4D, 0x61, 0x73, 0x74, 0x65, 0x72, 0x2E, 0x46, 0x69, 0x6C, 0x65};

        ArrayList<Byte> pbSendBuffer = new ArrayList<>();

        for (byte b : commandSelectMaster) {
            pbSendBuffer.add(b);
        }

        sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
        if (sw != (short) 0x9000) {
            log.debug("");
            return 2;
        }

        pbSendBuffer.clear();

        log.debug("sendAPDU commandSelectPin");
        for (byte b : commandSelectPin) {
            pbSendBuffer.add(b);
        }

        sw = pcsc.sendAPDU(pcsc.toByteArray(pbSendBuffer), true);
        if (sw != (short) 0x9000) {
            log.debug("");
            return 2;
        }
        pbSendBuffer.clear();

        log.debug("sendAPDU commandUnlockCard");
        ArrayList<Byte> commandVerify = new ArrayList<>();

        for (int i = 0; i < commandUnlockCard.length; i++) {
            commandVerify.add(commandUnlockCard[i]);
        }

        char[] pinChar = passwordProtection.getPassword();
        char[] pinCharNew = passwordProtectionPIN.getPassword();
        commandVerify.add((byte) (pinChar.length + 1 + pinCharNew.length));

        for (int i = 0; i < passwordProtection.getPassword().length; i++) {
            commandVerify.add((byte) pinChar[i]);
        }

        commandVerify.add((byte) pinCharNew.length);

        for (int i = 0; i < passwordProtectionPIN.getPassword().length; i++) {
            commandVerify.add((byte) pinCharNew[i]);
        }

        sw = pcsc.sendAPDU(pcsc.toByteArray(commandVerify), false);
        log.debug("");
        return sw;
    }

    /**
     * Selects MF and ICC.Crypto by name (returning -1 on failure) and sends VERIFY with no PIN.
     * For types 2, 3 and 4 this goes through a new secure channel; the trailing 0x00 gives the
     * encoder its fifth byte, so only a MAC object is sent (Lc 6). Returns 0 when the channel
     * cannot be set up.
     */
    public short verifyInCryptoDF(byte type) {

        byte[] verifyPIN = {0x00, 0x20, 0x00, 0x00};
        if (!selectFileByName("Master.File")) {
            return -1;
        }

        if (!selectFileByName("ICC.Crypto")) {
            return -1;
        }

        short sw = 0;
        boolean channelOk = true;
        if ((pcsc.currentCardType == 2 || pcsc.currentCardType == 4 || pcsc.currentCardType == 3)) {

            channelOk = setChannel(type);
            if (!channelOk) {
                channelOk = setChannel(type);
            }
        }
        if (channelOk) {
            byte[] answer = null;
            if (pcsc.currentCardType == 2 || pcsc.currentCardType == 4 || pcsc.currentCardType == 3) {

                ArrayList<Byte> commandVerify = new ArrayList<>();

                for (int i = 0; i < verifyPIN.length; i++) {
                    commandVerify.add(verifyPIN[i]);
                }
                commandVerify.add((byte) 0x00);

                byte[] secAPDU = secChannelEncodeAPDU(commandVerify);

                try {
                    answer = pcsc.sendAPDU_Get(secAPDU);
                } catch (CardException ex) {
                    log.error("Exception: ", ex);
                }

                sw = secChannelDecodeResponse(answer);
            } else {
                sw = pcsc.sendAPDU(verifyPIN, false);
            }
        }
        return sw;
    }

    /**
     * Obtiene la información relativa a los certificados almacenados en la CDF
     * de la tarjeta, a traves del fichero 0x6004
     *
     * @return Lista con la información de todos los certificados encontrados
     * @throws CardException
     */
    public ArrayList<InfoObject> getCDFInfo() throws CardException {
        ArrayList<InfoObject> cdf_list = null;

        byte[] file = readPKCS15File((short) 0x6004);

        if (file != null) {
            cdf_list = parsePKCS15File(file);
        }
        return (cdf_list);
    }

    /**
     * Actualiza el contenido de un fichero PKCS#15
     *
     * @param new_pkcs15_object_list
     * @return Resultado
     */
    public boolean updateBinaryPKCS15File(ArrayList<InfoObject> new_pkcs15_object_list) {
        // Concatenates the stored full encoding of each object, adds a 0x00 end marker and writes
        // it from offset 0 of the currently selected file. The caller must select the target file
        // first. Old bytes beyond the new end remain but sit after the marker, which the readers
        // stop at.
        ArrayList<Byte> new_pkcs15_object_data = new ArrayList<>();

        for (InfoObject new_pkcs15_object_list1 : new_pkcs15_object_list) {
            byte[] new_pkcs15_object_data_aux = new_pkcs15_object_list1.data;
            for (int j = 0; j < new_pkcs15_object_data_aux.length; j++) {
                new_pkcs15_object_data.add(new_pkcs15_object_data_aux[j]);
            }
        }

        new_pkcs15_object_data.add((byte) 0x00);
        return updateBinary((short) 0, pcsc.toByteArray(new_pkcs15_object_data));
    }

    /**
     * Loads the handshake configuration for card types 2, 3 and 4, chosen also by type. Inside the
     * outer element: [0] holds modulus and exponent of the root key, [1]–[8] are byte strings in
     * field order, [9] holds n, e and d of the terminal key, and an optional [10] gives the MAC
     * length in its first byte, otherwise 4.
     */
    private void loadChannelData(ChannelData channelData, byte type) {

        ArrayList<TLV> decoded = null;

        if (pcsc.currentCardType == 2) {
            if (type == 5) {
                decoded = decodeAllTlv(CFG_FNMT_430.tokenv5);
            } else {
                decoded = decodeAllTlv(CFG_FNMT_430.token);
            }
        } else if (pcsc.currentCardType == 4) {
            if (type == 4) {
                decoded = decodeAllTlv(CFG_DNIe_3.token);
            } else {
                decoded = decodeAllTlv(CFG_DNIe.token);
            }
        } else if (pcsc.currentCardType == 3) {
            decoded = decodeAllTlv(CFG_TIF.token);
        }

        decoded = decodeAllTlv(decoded.get(0).value);

        ArrayList<TLV> decodedPK = decodeAllTlv(decoded.get(0).value);

        channelData.PK_RCAicc.m_n = new BigInteger(1, decodedPK.get(0).value);
        channelData.PK_RCAicc.m_e = new BigInteger(1, decodedPK.get(1).value);
        channelData.PK_RCA_AUT_keyRef = decoded.get(1).value;
        channelData.C_CV_CA_CS_AUT = decoded.get(2).value;
        channelData.PK_CA_CS_AUT_keyRef = decoded.get(3).value;
        channelData.C_CV_IFD_AUT = decoded.get(4).value;
        channelData.IFD_keyRef = decoded.get(5).value;
        channelData.SN_IFD = decoded.get(6).value;
        channelData.PK_IFD_AUT_keyRef = decoded.get(7).value;
        channelData.SK_ICC_AUT_keyRef = decoded.get(8).value;

        ArrayList<TLV> decodedSK = decodeAllTlv(decoded.get(9).value);

        channelData.SK_IFD_AUT.m_n = new BigInteger(1, decodedSK.get(0).value);
        channelData.SK_IFD_AUT.m_e = new BigInteger(1, decodedSK.get(1).value);
        channelData.SK_IFD_AUT.m_d = new BigInteger(1, decodedSK.get(2).value);

        if (decoded.size() == 11) {
            channelData.MAC_Len = decoded.get(10).value[0];
        } else {
            channelData.MAC_Len = 4;
        }
    }

    /**
     * RSA public key as unsigned modulus and exponent.
     */
    private class RSA_PublicKey {

        BigInteger m_n;
        BigInteger m_e;
    }

    /**
     * RSA private key: modulus, private exponent and public exponent.
     */
    private class RSA_PrivateKey {

        BigInteger m_n;
        BigInteger m_d;
        BigInteger m_e;
    }

    /**
     * Handshake material for one setChannel call. The nested key objects are created up front so
     * loadChannelData can assign their fields directly.
     */
    private class ChannelData {

        RSA_PublicKey PK_RCAicc = new RSA_PublicKey();
        byte[] PK_RCA_AUT_keyRef;
        byte[] C_CV_CA_CS_AUT;
        byte[] PK_CA_CS_AUT_keyRef;
        byte[] C_CV_IFD_AUT;
        byte[] IFD_keyRef;
        byte[] SN_IFD;
        byte[] PK_IFD_AUT_keyRef;
        byte[] SK_ICC_AUT_keyRef;
        RSA_PrivateKey SK_IFD_AUT = new RSA_PrivateKey();
        int MAC_Len;
    }

    /**
     * One key/value entry of an InfoObject.
     */
    private class Map {

        int index;
        byte[] info;
    }

    /**
     * Objeto para almacenar la información relativa a los objetos almacenados
     * en la tarjeta
     */
    public class InfoObject {

        /**
         * Full TLV encoding of the directory entry, kept so it can be written back by
         * updateBinaryPKCS15File.
         */
        byte[] data;

        /**
         * Entries in insertion order; lookups scan the list linearly.
         */
        ArrayList<Map> infoMap = new ArrayList<>();

        /**
         * Adds the value only if the key is absent, so the first value stored for a key wins.
         * Always returns 0.
         */
        int addItem(int key, byte[] value) {
            Map map;
            if (!itemExists(key)) {
                map = new Map();
                map.index = key;
                map.info = value;
                infoMap.add(map);
            }
            return 0;
        }

        /**
         *
         * @param key
         * @return value
         */
        public byte[] getItem(int key) {
            // Returns the first stored value for key, or null when none exists.
            for (Map infoMap1 : infoMap) {
                if (infoMap1.index == key) {
                    return infoMap1.info;
                }
            }
            return null;
        }

        boolean itemExists(int key) {
            return infoMap.stream().anyMatch((infoMap1) -> (infoMap1.index == key));
        }

    }

    /**
     * Result holder whose fields mean different things per method. In getTLV, nextPosition is the
     * header size; in decodeTlvLengthPos it is the end offset; in DecodeValue, length counts bytes
     * and nextPosition holds the decoded value.
     */
    private class DecodeAux {

        int length;
        int nextPosition;
        byte tag;
        byte[] data;
    }

    /**
     * One decoded TLV: its first byte as tag, the value bytes, and the complete encoding including
     * the header.
     */
    private class TLV {

        byte tag;
        byte[] value;
        byte[] tlv;

    }
}
