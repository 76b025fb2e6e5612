/*
 * Loads a PKCS#11 module through the JDK's internal wrapper and uses it to work with smart-card
 * tokens. It picks a module path by card type and platform, loads the module, opens sessions on
 * matching slots and logs in. It then lists, reads, creates and destroys certificate, key and data
 * objects. The calls run in order: initHelper records the path, getP11Instance loads it into p11,
 * openSession returns session handles, and every other operation takes one of those handles. The
 * module path and CK_INFO sit in static fields shared by all instances, while p11, the cached
 * password and the certificate lists belong to each instance. Every object listing runs a PKCS#11
 * search of init, one fetch of up to MAX_CERTS handles, and final, then reads each attribute with
 * its own call.
 */
package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11Helper {

	static Logger log = LogManager.getLogger(PKCS11Helper.class.getName());

	/**
	 * Password cached by the first login call that shows the dialog. Later login calls reuse it
	 * without prompting, and it is only ever assigned inside login.
	 */
	KeyStore.PasswordProtection passwordProtection;
	/**
	 * Max number of certificates
	 */
	private final static int MAX_CERTS = 1000;

	/**
	 * Certificates accepted by the last getCertificates or getCertificatesLogout call, in the same
	 * order as hObjects. Both lists are replaced with new empty lists at the start of each of
	 * those calls, not appended to.
	 */
	private ArrayList<X509Certificate> certificates = new ArrayList<>();
	/**
	 * Object handle of each entry in certificates, index for index, so hObjects.get(i) is the
	 * token object that certificates.get(i) was parsed from.
	 */
	public ArrayList<Long> hObjects  = new ArrayList<>();
	/**
	 * Slot descriptions appended by openSession, one per session it opens, so on success its
	 * indexes line up with the returned session list. getCertificates and getCertificatesLogout
	 * replace it with an empty list, so read it before calling either of them.
	 */
	public ArrayList<String> lectores = new ArrayList<>();

	/**
	 * Mechanism identifiers compared against each slot's mechanism list inside openSession.
	 */
	private static final long CKM_RSA_PKCS = 0x00000001L;
	private static final long CKM_SHA1_RSA_PKCS = 0x00000006L;
	/**
	 * Constructor for a {@link com.obveren.pkcs11helper.PKCS11Helper}
	 */
	public PKCS11Helper(String pk11LibPath) {
		// The path goes into a static field, so building any instance changes the module that
		// every instance's getP11Instance will load and that initHelper logs.
		PKCS11Helper._pk11LibPath = pk11LibPath;
	}

	/**
	 * Initializes a {@link com.obveren.pkcs11helper.PKCS11Helper} instance
	 * 
	 * @param type
	 * 
	 * @return null if it doesn't find the lib, a valid PKCS#11 instance otherwise
	 */
	public static PKCS11Helper initHelper(byte type) {
		// Only chooses a path and builds the helper; nothing is loaded until getP11Instance runs.
		// type 0 searches system locations for the running platform, types 1 and 2 share one pair
		// of relative module names, types 3 and 4 look for other relative names, and any other
		// value returns null.
		log.debug("INICIO initHelper");
		PKCS11Helper pk11h = null;

		// Both properties are lowercased once, so every later contains() check is
		// case-insensitive.
		String sistemaOperativo = System.getProperty("os.name").toLowerCase();
		String arch = System.getProperty("os.arch").toLowerCase();

		switch (type) {
			case 0:
				if (sistemaOperativo.contains("windows")) {
					Utilities.isWindows = true;

					// ProgramFiles(x86) is only defined on 64-bit Windows, so this branch detects
					// a 64-bit OS, and os.arch then tells whether the running JVM itself is
					// 64-bit.
					if (System.getenv("ProgramFiles(x86)") != null) {

						// A 64-bit JVM prefers the x64 module in System32, then the plain one in
						// the same folder.
						if (arch.contains("64")) {
							if (new File("C:/Windows/System32/FNMT_P11_x64.dll").exists()) {
								pk11h = new PKCS11Helper("C:/Windows/System32/FNMT_P11_x64.dll");
							} else if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
								pk11h = new PKCS11Helper("C:/Windows/System32/FNMT_P11.dll");
							}

							// When neither file exists, a bare file name is kept; getP11Instance
							// later resolves it against the working directory through
							// getCanonicalPath.
							if (pk11h == null) {
								pk11h = new PKCS11Helper("FNMT_P11_x64.dll");
							}
						} else {
							// A 32-bit JVM on 64-bit Windows looks in SysWOW64, the folder that
							// holds 32-bit system libraries there.
							if (new File("C:/Windows/SysWOW64/FNMT_P11.dll").exists()) {
								pk11h = new PKCS11Helper("C:/Windows/SysWOW64/FNMT_P11.dll");
							}
						}
					} else {
						if (new File("C:/Windows/System32/FNMT_P11.dll").exists()) {
							pk11h = new PKCS11Helper("C:/Windows/System32/FNMT_P11.dll");
						}
					}
					// Final fallback for Windows: every earlier branch either sets pk11h or
					// reaches this line, so type 0 on Windows never returns null.
					if (pk11h == null) {
						pk11h = new PKCS11Helper("FNMT_P11.dll");
					}
				} else if (sistemaOperativo.contains("linux")) {
					Utilities.isLinux = true;
					// The distribution name picks the directory. One pair of names always uses
					// /usr/lib. The other pair uses /usr/lib64 for a 64-bit JVM and /usr/lib
					// otherwise. Any other distribution leaves pk11h null.
					String dist = Utilities.getLinuxDistribution().toLowerCase();

					if (dist.contains("ubuntu") || dist.contains("debian")) {
						// isFile rather than exists, so a directory with this name is not
						// accepted; the first candidate wins over the second.
						if (new File("/usr/lib/libpkcs11-fnmtdnie.so").isFile()) {
							pk11h = new PKCS11Helper("/usr/lib/libpkcs11-fnmtdnie.so");
						}

						if (pk11h == null) {
							if (new File("/usr/lib/libpkcs11-fnmt.so").isFile()) {
								pk11h = new PKCS11Helper("/usr/lib/libpkcs11-fnmt.so");
							}
						}
					} else if (dist.contains("fedora") || dist.contains("opensuse")) {
						// Same two candidates in the same order, only the directory changes with
						// the JVM architecture.
						if (arch.contains("64")) {
							if (new File("/usr/lib64/libpkcs11-fnmtdnie.so").isFile()) {
								pk11h = new PKCS11Helper("/usr/lib64/libpkcs11-fnmtdnie.so");
							}

							if (pk11h == null) {
								if (new File("/usr/lib64/libpkcs11-fnmt.so").isFile()) {
									pk11h = new PKCS11Helper("/usr/lib64/libpkcs11-fnmt.so");
								}
							}
						} else {
							if (new File("/usr/lib/libpkcs11-fnmtdnie.so").isFile()) {
								pk11h = new PKCS11Helper("/usr/lib/libpkcs11-fnmtdnie.so");
							}

							if (pk11h == null) {
								if (new File("/usr/lib/libpkcs11-fnmt.so").isFile()) {
									pk11h = new PKCS11Helper("/usr/lib/libpkcs11-fnmt.so");
								}
							}
						}
					}
				} else if (sistemaOperativo.contains("mac")) {
					// Sets the platform flag in Utilities even when neither candidate below is
					// found and null is returned.
					Utilities.isMac = true;

					// Two fixed install locations are tried in order; if neither is a file the
					// result stays null.
					if (new File("/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so").isFile()) {
						pk11h = new PKCS11Helper("/Library/Libpkcs11-fnmtdnie/lib/libpkcs11-fnmtdnie.so");
					} else if (new File("/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so").isFile()) {
						pk11h = new PKCS11Helper("/Library/Libpkcs11-fnmt/lib/libpkcs11-fnmt.so");
					}
				}
				break;
			case 1:
			case 2:
				// Types 1 and 2 only check relative names, so existence is tested against the
				// current working directory. A 64-bit JVM never falls back to the 32-bit module,
				// and a 32-bit JVM never tries the x64 one.
				if (arch.contains("64")) {
					// Buscamos si existe
					if (new File("FNMT_P11_x64.dll").exists()) {
						pk11h = new PKCS11Helper("FNMT_P11_x64.dll");
					}
				} else {
					// Buscamos si existe
					if (new File("FNMT_P11.dll").exists()) {
						pk11h = new PKCS11Helper("FNMT_P11.dll");
					}
				}
				break;
			/**
			 * DNIe
			 */
			case 4:
				// Within each architecture the first name is preferred over the second; if neither
				// exists pk11h stays null.
				if (arch.contains("64")) {
					// Buscamos si existe
					if (new File("DNIe_P11_priv_x64.dll").exists()) {
						pk11h = new PKCS11Helper("DNIe_P11_priv_x64.dll");
					} else if (new File("DNIe_P11_x64.dll").exists()) {// Buscamos si existe
						pk11h = new PKCS11Helper("DNIe_P11_x64.dll");
					}
				} else {
					// Buscamos si existe
					if (new File("DNIe_P11_priv.dll").exists()) {
						pk11h = new PKCS11Helper("DNIe_P11_priv.dll");
					} else if (new File("DNIe_P11.dll").exists()) {// Buscamos si existe
						pk11h = new PKCS11Helper("DNIe_P11.dll");
					}
				}
				break;
			case 3:
				// One candidate per architecture; a missing file leaves pk11h null.
				if (arch.contains("64")) {
					// Buscamos si existe
					if (new File("TIF_P11_x64.dll").exists()) {
						pk11h = new PKCS11Helper("TIF_P11_x64.dll");
					}
				} else {
					// Buscamos si existe
					if (new File("TIF_P11.dll").exists()) {
						pk11h = new PKCS11Helper("TIF_P11.dll");
					}
				}
				break;
			default:
				break;
		}

		// A null pk11h means no candidate matched. Otherwise the static path logged here is the
		// one the constructor just stored.
		if (pk11h != null) {
			log.debug("Cargada librería " + PKCS11Helper._pk11LibPath);
		} else {
			log.debug("No se ha cargado librería");
		}
		log.debug("FIN initHelper");
		return pk11h;
	}

	/**
	 * Loads a certificate in byte array from a given handle and gets the corresponding X.509 Certificate
	 *
	 * @param session
	 * @param oHandle
	 * 
	 * @return valid X.509 certificate
	 * 
	 * @throws sun.security.pkcs11.wrapper.PKCS11Exception
	 * @throws CertificateException
	 */
	private X509Certificate loadCert(long session, long oHandle) throws PKCS11Exception, CertificateException {
		// Reads the raw CKA_VALUE of a certificate object and parses it with the X.509
		// CertificateFactory. Both getCertificates overloads call it, and the whole call returns
		// null if this throws.
		log.debug("INICIO loadCert");

		byte[] bytes;
		// The attribute is created with only its type, so the wrapper fills pValue from the token.
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
		
		try {
			log.debug("C_GetAttributeValue CKA_VALUE");
			p11.C_GetAttributeValue(session, oHandle, attrs);
		} catch (PKCS11Exception ex) {
			// The long code is narrowed to its low 32 bits so it can equal these two signed int
			// constants. For either code the read is retried once, and a second failure
			// propagates. Any other code is dropped here, and the null check below reports the
			// missing value instead.
			int error = (int)ex.getErrorCode();
			if(error == -2146408056 || error == -2146407802)
				p11.C_GetAttributeValue(session, oHandle, attrs);
		}
		
		bytes = attrs[0].getByteArray();

		// Turning a missing value into CertificateException lets the callers' shared catch treat
		// it like a parse failure.
		if (bytes == null) {
			log.debug("unexpectedly retrieved null byte array");
			throw new CertificateException("unexpectedly retrieved null byte array");
		}

		// Then, load segments as certificates
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		log.debug("generateCertificate");
		// CKA_VALUE of an X.509 certificate object holds its DER encoding under PKCS#11, which
		// generateCertificate parses; malformed bytes throw CertificateException.
		X509Certificate aux = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
		
		log.debug("FIN loadCert");
		return aux;		
	}

	/**
	 * Obtains the id of an object given its session and handle
	 * 
	 * @param session
	 * @param oHandle
	 * @return null if not found, the id otherwise
	 */
	public byte[] getID(long session, long oHandle) {
		// Returns null both when the read fails and when the token fills in no value. Callers such
		// as loadPublicKeys and getCertificates skip those objects without telling the two cases
		// apart.
		log.debug("INICIO getID");
		byte[] bytes = null;
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE()};

		// Only the type is set; pValue stays null so the wrapper can fill it.
		attrs[0].type = PKCS11Constants.CKA_ID;

		try {
			log.debug("C_GetAttributeValue CKA_ID");
			p11.C_GetAttributeValue(session, oHandle, attrs);
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return null;
		}

		if (attrs[0].pValue != null) {
			bytes = attrs[0].getByteArray();
		}
		log.debug("FIN getID");
		return bytes;
	}

	/**
	 * Obtains the label of an object given its session and handle
	 * 
	 * @param session
	 * @param oHandle
	 * @return null if not found, the label otherwise
	 */
	public char[] getLabel(long session, long oHandle) {
		// Same pattern as getID, but the label comes back as characters through getCharArray.
		log.debug("INICIO getLabel");
		char[] bytes = null;
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE()};

		attrs[0].type = PKCS11Constants.CKA_LABEL;

		try {
			log.debug("C_GetAttributeValue CKA_LABEL");

			p11.C_GetAttributeValue(session, oHandle, attrs);
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return null;
		}

		if (attrs[0].pValue != null) {
			bytes = attrs[0].getCharArray();
		}
		log.debug("FIN getLabel");
		return bytes;
	}

	/**
	 * Obtains the subject of an object given its session and handle
	 * 
	 * @param session
	 * @param oHandle
	 * @return null if not found, subject otherwise
	 */
	public char[] getSubject(long session, long oHandle) {
		// Same pattern as getID. The subject is returned through getCharArray here, while
		// getCertificateObject reads the same attribute as bytes.
		log.debug("INICIO getSubject");
		char[] bytes = null;
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE()};

		attrs[0].type = PKCS11Constants.CKA_SUBJECT;

		try {
			log.debug("C_GetAttributeValue CKA_SUBJECT");
			p11.C_GetAttributeValue(session, oHandle, attrs);
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return null;
		}

		if (attrs[0].pValue != null) {
			bytes = attrs[0].getCharArray();
		}

		log.debug("FIN getSubject");
		return bytes;
	}

	/**
	 * Obtains the issuer of an object given its session and handle
	 * 
	 * @param session
	 * @param oHandle
	 * @return null if not found, issuer otherwise
	 */
	public byte[] getIssuer(long session, long oHandle) {
		// Same pattern as getID, returning the issuer as raw bytes.
		log.debug("INICIO getIssuer");
		byte[] bytes = null;
		CK_ATTRIBUTE[] attrs = {new CK_ATTRIBUTE()};

		attrs[0].type = PKCS11Constants.CKA_ISSUER;

		try {
			log.debug("C_GetAttributeValue CKA_ISSUER");
			p11.C_GetAttributeValue(session, oHandle, attrs);
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return null;
		}

		if (attrs[0].pValue != null) {
			bytes = attrs[0].getByteArray();
		}
		log.debug("FIN getIssuer");
		return bytes;
	}

	/**
	 * Obtains the certificates already loaded
	 * 
	 * @return array of certificates
	 */
	private X509Certificate[] getCertificates() {
		// Passing a zero-length array makes toArray allocate a new array of exactly the list's
		// size. The result does not share storage with certificates, and an empty list gives an
		// empty array, not null.
		log.debug("INICIO getCertificates");

		X509Certificate[] xcer = new X509Certificate[0];
		X509Certificate[] aux = certificates.toArray(xcer);
		log.debug("FIN getCertificates");
		return aux;
	}

	/**
	 * Loads a {@link sun.security.pkcs11.wrapper.PKCS11} instance
	 * 
	 * @return 0 if loaded, 1 if the library path can't be resolved,
	 *         2 if the library can't be loaded, 3 if the Java version isn't supported
	 */
	public int getP11Instance() {
		// Must run after construction and before any session method, because it sets p11. On
		// result 1 or 3 p11 is not touched. On result 2 p11 may already be set if only C_GetInfo
		// failed.
		log.debug("INICIO getP11Instance");
		int result = 0;
		File _fpk11LibPath = new File(_pk11LibPath);

		try {
			// Resolves relative names, such as the Windows fallbacks, against the working
			// directory and stores the absolute form back into the shared static path.
			_pk11LibPath = _fpk11LibPath.getCanonicalPath();
			log.debug("getCanonicalPath: " + _pk11LibPath);
		} catch (IOException ex) {
			log.error("Exception:", ex);
			return 1;
		}

		// A version string containing 1.8 (such as 1.8.0_292) or starting with 17 (such as 17.0.2)
		// passes. Strings such as 11.0.2 or 21 give 3 and load nothing.
		String version = System.getProperty("java.version");
		// Only version 1.8 compatible
		if (version.contains("1.8") || version.startsWith("17")) {
			try {
				log.debug("getInstance");
				// C_GetFunctionList is the standard PKCS#11 entry point that yields the module's
				// function table; no initialization arguments are passed.
				p11 = PKCS11.getInstance(_pk11LibPath, "C_GetFunctionList", null, false);
				log.debug("C_GetInfo");
				// The result lands in the static info field, so the last successful load in any
				// instance wins.
				info = p11.C_GetInfo();
			} catch (IOException | PKCS11Exception ex) {
				log.error("Exception:", ex);
				return 2;
			}
		} else {
			result = 3;
		}

		log.debug("FIN getP11Instance");
		return result;
	}

	/**
	 * Opens a session on every slot with a supported token
	 * 
	 * @return list of session handles or null if something went wrong
	 */
	public ArrayList<Long> openSession(long authorized, byte type) {
		// Opens one session per slot that holds a token with an accepted manufacturer prefix,
		// passing authorized as the session flags. Each slot's description is added to lectores at
		// the same time. Any failed token call returns null after trying to close the sessions
		// already opened.
		log.debug("INICIO openSession");
		ArrayList<Long> hSession = new ArrayList<>();
		long[] slots;

		try {
			log.debug("C_GetSlotList");
			// true asks only for slots with a token present, so empty readers are never visited.
			slots = p11.C_GetSlotList(true);
		} catch (PKCS11Exception e) {
			// Nothing is open yet at this point, so null is returned without cleanup.
			log.error("Exception:", e);
			return null;
		}

		if (slots == null) {
			return null;
		}

		for (long k : slots) {

			long[] mechanismList;

			try {
				log.debug("C_GetMechanismList");
				mechanismList = p11.C_GetMechanismList(k);
			} catch (PKCS11Exception ex) {
				log.error("Exception:", ex);
				// Closes only the sessions opened in earlier iterations. A failure while closing
				// is logged, and the method still returns null.
				try {
					closeSession(hSession);
				} catch (PKCS11Exception e) {
					log.error("Exception:", e);
				}
				return null;
			}
			try {
				for (long x: mechanismList) {
					if(x == CKM_RSA_PKCS || x == CKM_SHA1_RSA_PKCS) {
						break;
					}
				}

				log.debug("C_GetTokenInfo");
				CK_TOKEN_INFO ckti = p11.C_GetTokenInfo(k);
				
				
				// manufacturerID is a fixed-width, blank-padded field. Only its first eight
				// characters, the length of the first accepted name, are kept, so every comparison
				// below looks at that prefix alone.
				String manufacturer = new String(ckti.manufacturerID).substring(0, "FNMT-RCM".length());
				log.debug("Manufacturer: "+manufacturer);
				
				// Two names are accepted for every type, both compared without regard to case. Two
				// more are accepted only when type is 1. A token whose prefix matches only one of
				// those extra names is skipped for type 0 but opened for type 1.
				if (manufacturer.equalsIgnoreCase("FNMT-RCM") || 
					manufacturer.toUpperCase().contains("TC-FNMT") || 
				   (type == 1 && manufacturer.equalsIgnoreCase("CNP-FNMT")) ||
				   (type == 1 && manufacturer.equalsIgnoreCase("DGP-FNMT"))) {
					
					log.debug("C_OpenSession");
					// The session handle is appended before the slot description is read. If
					// C_GetSlotInfo fails, the new session is already in hSession and is closed by
					// the catch below.
					hSession.add(p11.C_OpenSession(k, authorized, null, null));
					log.debug("C_GetSlotInfo");
					// slotDescription is blank-padded to a fixed width under PKCS#11, so the
					// stored string keeps its trailing spaces.
					lectores.add(new String(p11.C_GetSlotInfo(k).slotDescription));
				}

			} catch (PKCS11Exception e) {
				log.error("Exception:", e);
				try {
					closeSession(hSession);
				} catch (PKCS11Exception ex) {
					log.error("Exception:", ex);
				}
				return null;
			}
		}
		log.debug("FIN openSession");
		return hSession;
	}

	/**
	 * Closes a session
	 * 
	 * @param hSession 
	 * @throws PKCS11Exception
	 */
	public void closeSession(ArrayList<Long> hSession) throws PKCS11Exception {
		// Closes each handle in list order. It stops at the first exception, which propagates, so
		// later sessions in the list stay open. A null list throws NullPointerException in the
		// for-each.
		log.debug("INICIO closeSession");

		for (long session : hSession) {
			p11.C_CloseSession(session);
		}
		log.debug("FIN closeSession");
	}

	/**
	 * Logs out from a session
	 * 
	 * @param hSession
	 */
	public void logout(long hSession) {
		// A failed logout is only logged, so the caller can always continue to closeSession.
		log.debug("INICIO logout");
		try {
			log.debug("C_Logout");
			p11.C_Logout(hSession);
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN logout");
	}

	/**
	 * Loads a smart card passwordProtection if needed
	 * 
	 * @param frame
	 * @param hSession
	 * 
	 * @return 0 if everything goes ok
	 *         1 if there is no passwordProtection
	 *         2 if something else goes wrong
	 *         3 if total attempts exceeded
	 *         4 if key locked
	 * 
	 */
	public int login(Frame frame, long hSession) {
		// Prompts for a PIN only while no password is cached. run() is called directly, so the
		// dialog runnable executes on the calling thread before the password is read from it.
		int result = 0;
		log.debug("INICIO login");
		if (passwordProtection == null) {
			PasswordDialogRunnable runnable = new PasswordDialogRunnable(frame, 0, false);
			runnable.run();
			passwordProtection = runnable.getPasswordProtection();

		}

		try {
			if (passwordProtection != null) {
				log.debug("C_Login");
				// Logs in as the normal user. The cached password stays set even when this fails,
				// so the next call retries with the same value instead of prompting again.
				p11.C_Login(hSession, PKCS11Constants.CKU_USER, passwordProtection.getPassword());
			} else {
				// The dialog produced no password, so no login is attempted.
				result = 1;
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			// Error codes map to results: 256 gives 3, 48 or 164 give 4, and any other code gives
			// 2. For example, a login rejected with code 164 returns 4.
			if (ex.getErrorCode() == 256L) {
				result = 3;
			} else if (ex.getErrorCode() == 48L || ex.getErrorCode() == 164L) {
				result = 4;
			} else {
				result = 2;
			}
		}

		log.debug("FIN login");
		return result;
	}

	/**
	 * Loads certificates from smart card
	 * 
	 * @param hSession
	 * 
	 * @return array of certificates objects
	 */
	public ArrayList<CertificateObject> getCertificateObject(long hSession) {
		// Lists every certificate object visible in the session, up to MAX_CERTS. Each one's
		// value, label, id, serial number, subject and issuer are copied into a CertificateObject.
		// Each attribute read has its own try, so an unreadable attribute leaves that field at its
		// default and the object is still added. Only a failed search ends the method early,
		// returning what was collected.
		log.debug("INICIO getCertificateObject");
		ArrayList<CertificateObject> pCertValues = new ArrayList<>();
		CK_ATTRIBUTE[] attrs;
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		// A single CKA_CLASS attribute makes the search match every object of exactly this class.
		attr.pValue = PKCS11Constants.CKO_CERTIFICATE;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] certs;

		try {
			log.debug("C_FindObjectsInit");
			
			// Init, FindObjects and Final run in this order. PKCS#11 allows only one active search
			// per session, so Final must finish before the next search starts, and every search
			// method here follows that pattern.
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			// FindObjects is called once with a limit of MAX_CERTS (1000), so objects beyond the
			// first 1000 are never listed.
			certs = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (int i = 0; i < certs.length; i++) {
				CertificateObject cert = new CertificateObject();

				// A fresh one-element template for each attribute keeps a failed read from leaving
				// the previous attribute's value in pValue.
				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
				
				try {
					log.debug("C_GetAttributeValue CKA_VALUE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					// Catching Exception here also absorbs runtime errors from the wrapper, so the
					// loop moves on to the next attribute.
					log.error("Exception:", e);
				}

				// pValue is still null when the read failed or returned nothing, so the field
				// keeps its default.
				if (attrs[0].pValue != null) {
					cert.value = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
				
				try {
					log.debug("C_GetAttributeValue CKA_LABEL");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					// The label comes back as characters and is turned into a String. Id, serial
					// number, subject and issuer stay as raw bytes.
					cert.label = new String(attrs[0].getCharArray());
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};

				try {
					log.debug("C_GetAttributeValue CKA_ID");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.id = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER)};

				try {
					log.debug("C_GetAttributeValue CKA_SERIAL_NUMBER");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.serialNumber = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};

				try {
					log.debug("C_GetAttributeValue CKA_SUBJECT");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.subject = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER)};

				try {
					log.debug("C_GetAttributeValue CKA_ISSUER");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.issuer = attrs[0].getByteArray();
				}

				pCertValues.add(cert);
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN getCertificateObject");
		return pCertValues;
	}

	/**
	 * Loads public keys from smart card
	 * 
	 * @param hSession
	 * 
	 * @return array of publick keys objects
	 */
	public ArrayList<PublicKeyObject> getPublicKeyObject(long hSession) {
		// Same search-then-read pattern as getCertificateObject, for public-key objects. It reads
		// label, id, modulus bit length, subject, modulus and the encrypt, verify, verify-recover
		// and wrap flags. The outer catch takes any Exception, so a runtime failure also ends with
		// the partial list.
		log.debug("INICIO getPublicKeyObject");
		ArrayList<PublicKeyObject> pCertValues = new ArrayList<>();
		CK_ATTRIBUTE[] attrs;
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] certs;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			certs = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (int i = 0; i < certs.length; i++) {
				PublicKeyObject cert = new PublicKeyObject();

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
				
				try {
					log.debug("C_GetAttributeValue CKA_LABEL");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.label = new String(attrs[0].getCharArray());
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};
				
				try {
					log.debug("C_GetAttributeValue CKA_ID");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.id = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS_BITS)};

				try {
					log.debug("C_GetAttributeValue CKA_MODULUS_BITS");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					// The bit length is read as a number, for example 2048 for a 2048-bit key,
					// while the modulus itself stays as bytes.
					cert.modulus_bits = attrs[0].getLong();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};

				try {
					log.debug("C_GetAttributeValue CKA_SUBJECT");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.subject = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS)};

				try {
					log.debug("C_GetAttributeValue CKA_MODULUS");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.modulus = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT)};

				try {
					log.debug("C_GetAttributeValue CKA_ENCRYPT");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					// Capability flags are read with getBoolean and keep their default when the
					// token supplies no value.
					cert.encrypt = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY)};

				try {
					log.debug("C_GetAttributeValue CKA_VERIFY");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.verify = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY_RECOVER)};

				try {
					log.debug("C_GetAttributeValue CKA_VERIFY_RECOVER");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.verify_recover = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP)};

				try {
					log.debug("C_GetAttributeValue CKA_WRAP");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.wrap = attrs[0].getBoolean();
				}

				pCertValues.add(cert);
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN getPublicKeyObject");
		return pCertValues;
	}

	/**
	 * Load private keys from smart card
	 * 
	 * @param hSession
	 * 
	 * @return array of private key objects
	 */
	public ArrayList<PrivateKeyObject> getPrivateKeyObject(long hSession) {
		// Same pattern for private-key objects, reading label, id, modulus, subject and the
		// sensitive, decrypt, sign, sign-recover, unwrap, extractable, always-sensitive and
		// never-extractable flags. No private key component other than the modulus is requested.
		// Under PKCS#11, keys marked private are only found in a logged-in session.
		log.debug("INICIO getPrivateKeyObject");
		ArrayList<PrivateKeyObject> pCertValues = new ArrayList<>();
		CK_ATTRIBUTE[] attrs;

		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] certs;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			certs = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (int i = 0; i < certs.length; i++) {
				PrivateKeyObject cert = new PrivateKeyObject();

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};

				try {
					log.debug("C_GetAttributeValue CKA_LABEL");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.label = new String(attrs[0].getCharArray());
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ID)};
				
				try {
					log.debug("C_GetAttributeValue CKA_ID");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.id = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS)};

				try {
					log.debug("C_GetAttributeValue CKA_MODULUS");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.modulus = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT)};

				try {
					log.debug("C_GetAttributeValue CKA_SUBJECT");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.subject = attrs[0].getByteArray();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE)};

				try {
					log.debug("C_GetAttributeValue CKA_SENSITIVE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					// CKA_SENSITIVE and the flags after it describe what the token lets out of the
					// key; they are only copied here, never changed.
					cert.sensitive = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT)};

				try {
					log.debug("C_GetAttributeValue CKA_DECRYPT");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.decrypt = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN)};

				try {
					log.debug("C_GetAttributeValue CKA_SIGN");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.sign = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN_RECOVER)};

				try {
					log.debug("C_GetAttributeValue CKA_SIGN_RECOVER");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.sign_recover = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP)};

				try {
					log.debug("C_GetAttributeValue CKA_UNWRAP");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.unwrap = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_EXTRACTABLE)};

				try {
					log.debug("C_GetAttributeValue CKA_EXTRACTABLE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.extractable = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_ALWAYS_SENSITIVE)};

				try {
					log.debug("C_GetAttributeValue CKA_ALWAYS_SENSITIVE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.always_sensitive = attrs[0].getBoolean();
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_NEVER_EXTRACTABLE)};

				try {
					log.debug("C_GetAttributeValue CKA_NEVER_EXTRACTABLE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.never_extractable = attrs[0].getBoolean();
				}

				pCertValues.add(cert);
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
		}

		log.debug("FIN getPrivateKeyObject");
		return pCertValues;
	}

	/**
	 * Load data objects from smart card
	 * 
	 * @param hSession
	 * 
	 * @return array of data objects
	 */
	public ArrayList<DataObject> getDataObject(long hSession) {
		// Same pattern for data objects, reading label, application and value. The application
		// name is turned into a String just like the label, and the value stays raw bytes.
		log.debug("INICIO getDataObject");
		ArrayList<DataObject> pCertValues = new ArrayList<>();

		CK_ATTRIBUTE[] attrs;

		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_DATA;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] certs;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			certs = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (int i = 0; i < certs.length; i++) {
				DataObject cert = new DataObject();

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL)};
				
				try {
					log.debug("C_GetAttributeValue CKA_LABEL");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.label = new String(attrs[0].getCharArray());
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION)};
				
				try {
					log.debug("C_GetAttributeValue CKA_APPLICATION");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.application = new String(attrs[0].getCharArray());
				}

				attrs = new CK_ATTRIBUTE[]{new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};

				try {
					log.debug("C_GetAttributeValue CKA_VALUE");
					p11.C_GetAttributeValue(hSession, certs[i], attrs);
				} catch (Exception e) {
					log.error("Exception:", e);
				}

				if (attrs[0].pValue != null) {
					cert.value = attrs[0].getByteArray();
				}

				pCertValues.add(cert);
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN getDataObject");
		return pCertValues;
	}

	/**
	 * Destroys the public keys that have no certificate with the same id
	 * 
	 * @param hSession
	 * 
	 * @return number of public keys destroyed, -1 if something went wrong
	 */
	public int loadPublicKeys(long hSession) {
		// Destroys each public key that has an id but no certificate with the same id. Keys
		// without an id are never destroyed. If any token call fails, the method returns -1, and
		// keys destroyed before the failure stay destroyed.
		log.debug("INICIO loadPublicKeys");
		int numPublicDestroy = 0;
		// pCertIds and publicKeys are filled together, so index i of one always belongs to index i
		// of the other.
		ArrayList<Object> pCertIds = new ArrayList<>();
		ArrayList<Long> publicKeys = new ArrayList<>();
		CK_ATTRIBUTE[] attrs;

		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] publicKeysAux;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			publicKeysAux = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : publicKeysAux) {
				// attr is reused as scratch space here; its role in the class-only template ended
				// once that search was finalized.
				attr.type = PKCS11Constants.CKA_ID;
				attr.pValue = getID(hSession, i);

				if (attr.pValue != null) {
					pCertIds.add(attr.pValue);
					publicKeys.add(i);
				}
			}

			// Example: public keys with ids A, B and C, and certificates with ids A and C. The
			// searches for A and C find a certificate and the search for B finds none, so only B's
			// key is destroyed and 1 is returned.
			for (int i = 0; i < pCertIds.size(); i++) {
				CK_ATTRIBUTE attrPriv = new CK_ATTRIBUTE();
				// A two-attribute template, so both the certificate class and the id must match.
				CK_ATTRIBUTE[] attrsP = new CK_ATTRIBUTE[2];

				attrPriv.type = PKCS11Constants.CKA_CLASS;
				attrPriv.pValue = PKCS11Constants.CKO_CERTIFICATE;

				attr.type = PKCS11Constants.CKA_ID;
				attr.pValue = pCertIds.get(i);

				attrsP[0] = attrPriv;
				attrsP[1] = attr;

				long[] certAux;
				log.debug("C_FindObjectsInit");
				p11.C_FindObjectsInit(hSession, attrsP);
				log.debug("C_FindObjects");
				certAux = p11.C_FindObjects(hSession, MAX_CERTS);
				log.debug("C_FindObjectsFinal");
				p11.C_FindObjectsFinal(hSession);

				// A null or empty result means no certificate shares this id.
				if ((certAux == null) || (certAux.length == 0)) {
					log.debug("C_DestroyObject");
					// publicKeys.get(i) is the handle the first loop paired with pCertIds.get(i).
					p11.C_DestroyObject(hSession, publicKeys.get(i));
					numPublicDestroy++;
				}
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return -1;
		}
		log.debug("FIN loadPublicKeys: " + numPublicDestroy);
		return numPublicDestroy;
	}

	/**
	 * Destroys the private keys that have no certificate with the same id
	 * 
	 * @param hSession
	 * 
	 * @return number of private keys destroyed, -1 if something went wrong
	 */
	public int loadPrivateKeys(long hSession) {
		// Mirror of loadPublicKeys for private keys: the same two passes, the same index-aligned
		// lists, and the same -1 on failure with earlier destructions kept. Keys only visible
		// after login are only considered when the session is logged in.
		log.debug("INICIO loadPrivateKeys");
		int numPrivateDestroy = 0;
		ArrayList<Object> pCertIds = new ArrayList<>();
		ArrayList<Long> privateKeys = new ArrayList<>();
		CK_ATTRIBUTE[] attrs;

		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] privateKeysAux;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			privateKeysAux = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : privateKeysAux) {
				attr.type = PKCS11Constants.CKA_ID;
				attr.pValue = getID(hSession, i);

				if (attr.pValue != null) {
					pCertIds.add(attr.pValue);
					privateKeys.add(i);
				}
			}

			// Example: one private key whose id no certificate carries is destroyed and counted; a
			// key whose id matches any certificate is kept.
			for (int i = 0; i < pCertIds.size(); i++) {
				CK_ATTRIBUTE attrPriv = new CK_ATTRIBUTE();
				CK_ATTRIBUTE[] attrsP = new CK_ATTRIBUTE[2];

				attrPriv.type = PKCS11Constants.CKA_CLASS;
				attrPriv.pValue = PKCS11Constants.CKO_CERTIFICATE;

				attr.type = PKCS11Constants.CKA_ID;
				attr.pValue = pCertIds.get(i);

				attrsP[0] = attrPriv;
				attrsP[1] = attr;

				long[] certAux;
				log.debug("C_FindObjectsInit");
				p11.C_FindObjectsInit(hSession, attrsP);

				log.debug("C_FindObjects");
				certAux = p11.C_FindObjects(hSession, MAX_CERTS);
				log.debug("C_FindObjectsFinal");
				p11.C_FindObjectsFinal(hSession);

				if ((certAux == null) || (certAux.length == 0)) {
					log.debug("C_DestroyObject");
					p11.C_DestroyObject(hSession, privateKeys.get(i));
					numPrivateDestroy++;
				}
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
			return -1;
		}
		log.debug("FIN loadPrivateKeys: " + numPrivateDestroy);
		return numPrivateDestroy;
	}

	/**
	 * Deletes all objects of type certificate, public and private key and data from smart card.
	 * 
	 * @param hSession
	 */
	public void deleteAllObjects(long hSession) {
		// Destroys every certificate, then every private key, then every public key, then every
		// data object, each class found by its own complete search. A failure anywhere skips the
		// remaining steps, is logged, and the method returns normally, so the caller cannot tell a
		// partial wipe from a full one. Each class is limited to MAX_CERTS objects per call.
		log.debug("INICIO deleteAllObjects");
		CK_ATTRIBUTE[] attrs;

		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_CERTIFICATE;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] l;

		try {
			// Elimina todos los certificados
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			// Objects are destroyed only after C_FindObjectsFinal, so no search is active while
			// the token's contents change.
			for (long i : l) {
				log.debug("C_DestroyObject");
				p11.C_DestroyObject(hSession, i);
			}

			// Elimina todas las claves privadas
			attr.pValue = PKCS11Constants.CKO_PRIVATE_KEY;
			// Only pValue changes; the same attribute object and array are reused for the next
			// class.
			attrs[0] = attr;

			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : l) {
				log.debug("C_DestroyObject");
				p11.C_DestroyObject(hSession, i);
			}

			// Elimina todas las claves públicas
			attr.pValue = PKCS11Constants.CKO_PUBLIC_KEY;
			attrs[0] = attr;

			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : l) {
				log.debug("C_DestroyObject");
				p11.C_DestroyObject(hSession, i);
			}

			// Data objects are the last class wiped.
			attr.pValue = PKCS11Constants.CKO_DATA;
			attrs[0] = attr;

			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : l) {
				log.debug("C_DestroyObject");
				p11.C_DestroyObject(hSession, i);
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN deleteAllObjects");
	}

	/**
	 * Loads every certificate from smart card and stores it.
	 * 
	 * @param hSession
	 * @return array of certificates or null if something went wrong.
	 * 
	 */
	public X509Certificate[] getCertificates(long hSession) {
		// Rebuilds certificates, hObjects and lectores from empty lists. It keeps only
		// certificates that have an id and at least one private key with the same id. Any failure,
		// including a single certificate that cannot be parsed, returns null and leaves the lists
		// partly filled.
		log.debug("INICIO getCertificates");
		certificates = new ArrayList<>();
		hObjects = new ArrayList<>();
		lectores = new ArrayList<>();
		
		CK_ATTRIBUTE[] attrs;
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_CERTIFICATE;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] l;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			for (long i : l) {
				CK_ATTRIBUTE attrPriv = new CK_ATTRIBUTE();
				CK_ATTRIBUTE[] attrsP = new CK_ATTRIBUTE[2];

				attrPriv.type = PKCS11Constants.CKA_CLASS;
				attrPriv.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

				attr.type = PKCS11Constants.CKA_ID;
				// getID returns null for certificates without an id, and those are skipped without
				// running a key search.
				attr.pValue = getID(hSession, i);

				if (attr.pValue != null) {
					attrsP[0] = attrPriv;
					attrsP[1] = attr;

					long[] m;
					log.debug("C_FindObjectsInit");
					// This inner search starts after the outer one was finalized, so only one
					// search is ever active on the session.
					p11.C_FindObjectsInit(hSession, attrsP);
					log.debug("C_FindObjects");
					m = p11.C_FindObjects(hSession, MAX_CERTS);
					log.debug("C_FindObjectsFinal");
					p11.C_FindObjectsFinal(hSession);

					// Example: certificates with ids A and B and a single private key with id A
					// add only A's certificate and its handle.
					if (m.length > 0) {
						certificates.add(loadCert(hSession, i));
						hObjects.add(i);
					}
				}
			}
		} catch (PKCS11Exception | CertificateException e) {
			log.error("Exception:", e);
			return null;
		}
		// Calls the private no-argument overload, which copies the list into a new array.
		X509Certificate[] aux = getCertificates();
		log.debug("FIN getCertificates");
		return aux;
	}

	/**
	 * Loads every certificate from smart card and stores it.
	 * 
	 * Public keys are used instead of private keys to match the certificates.
	 * 
	 * @param hSession
	 * @return array of certificates or null if something went wrong.
	 * 
	 */
	public X509Certificate[] getCertificatesLogout(long hSession) {
		// Same as getCertificates, except that a certificate qualifies when a public key shares
		// its id. Under PKCS#11, private objects are only visible after login, so this matching
		// can work in a session that has not logged in.
		log.debug("INICIO getCertificatesLogout");
		certificates = new ArrayList<>();
		hObjects = new ArrayList<>();
		lectores = new ArrayList<>();
		
		CK_ATTRIBUTE[] attrs;
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_CERTIFICATE;

		attrs = new CK_ATTRIBUTE[1];
		attrs[0] = attr;

		long[] l;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);
			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);
			
			for (long i : l) {
				CK_ATTRIBUTE attrPriv = new CK_ATTRIBUTE();
				CK_ATTRIBUTE[] attrsP = new CK_ATTRIBUTE[2];

				attrPriv.type = PKCS11Constants.CKA_CLASS;
				// The public-key class here is the only difference from getCertificates.
				attrPriv.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

				attr.type = PKCS11Constants.CKA_ID;
				attr.pValue = getID(hSession, i);

				if (attr.pValue != null) {
					attrsP[0] = attrPriv;
					attrsP[1] = attr;

					long[] m;
					log.debug("C_FindObjectsInit");
					p11.C_FindObjectsInit(hSession, attrsP);
					log.debug("C_FindObjects");
					m = p11.C_FindObjects(hSession, MAX_CERTS);
					log.debug("C_FindObjectsFinal");
					p11.C_FindObjectsFinal(hSession);
					if (m.length > 0) {
						certificates.add(loadCert(hSession, i));
						hObjects.add(i);
					}
				}
			}
		} catch (PKCS11Exception | CertificateException e) {
			log.error("Exception:", e);
			return null;
		}
		X509Certificate[] aux = getCertificates();
		log.debug("FIN getCertificatesLogout");
		return aux;
	}

	/**
	 * Checks if the certificate has already been inserted
	 * 
	 * @param hSession
	 * @param id
	 * 
	 * @return true if it's a new certificate
	 */
	public boolean isNewCertificate(long hSession, byte[] id) {
		// Searches for a certificate object with both the certificate class and the given id; true
		// means none was found. A failed search is only logged, and the method also returns true
		// in that case.
		log.debug("INICIO isNewCertificate");
		boolean result = true;

		CK_ATTRIBUTE[] attrs;
		CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
		CK_ATTRIBUTE attr2 = new CK_ATTRIBUTE();

		attr.type = PKCS11Constants.CKA_CLASS;
		attr.pValue = PKCS11Constants.CKO_CERTIFICATE;

		attrs = new CK_ATTRIBUTE[2];
		attrs[0] = attr;

		attr2.type = PKCS11Constants.CKA_ID;
		attr2.pValue = id;
		attrs[1] = attr2;

		long[] l;

		try {
			log.debug("C_FindObjectsInit");
			p11.C_FindObjectsInit(hSession, attrs);

			log.debug("C_FindObjects");
			l = p11.C_FindObjects(hSession, MAX_CERTS);
			log.debug("C_FindObjectsFinal");
			p11.C_FindObjectsFinal(hSession);

			// Example: if one certificate already carries this id, l has length 1 and the result
			// is false.
			if (l.length > 0) {
				result = false;
			}
		} catch (PKCS11Exception ex) {
			log.error("Exception:", ex);
		}
		log.debug("FIN isNewCertificate");
		return result;
	}

	/**
	 * 
	 * Creates a new certificate in smart card given the parameters
	 * 
	 * @param hSession
	 * @param alias
	 * @param iden
	 * @param cert_value
	 * @param cert_sub_val
	 * @param cert_issuer
	 * @param cert_serialnumb
	 * @return
	 */
	public long makeCertificate(long hSession, String alias, byte[] iden, byte[] cert_value, byte[] cert_sub_val, byte[] cert_issuer, byte[] cert_serialnumb) {
		// Builds a nine-attribute template for a persistent X.509 certificate object and creates
		// it. It returns the new handle when that is non-zero, 0 if the token gave handle 0, and
		// -1 if creation threw. PKCS#11 treats 0 as an invalid handle, so both 0 and -1 mean no
		// usable object.
		log.debug("INICIO makeCertificate");
		
		log.debug("Parameters:");
		log.debug("- Alias: "+alias);
		// Utilities.bytesToHex gets each raw array directly, including the whole certificate
		// value.
		log.debug("- Identifier: "+Utilities.bytesToHex(iden));
		log.debug("- Value: "+Utilities.bytesToHex(cert_value));
		log.debug("- Subject: "+Utilities.bytesToHex(cert_sub_val));
		log.debug("- Issuer: "+Utilities.bytesToHex(cert_issuer));
		log.debug("- Serial Number: "+Utilities.bytesToHex(cert_serialnumb));

		CK_ATTRIBUTE class_data = new CK_ATTRIBUTE();
		class_data.type = PKCS11Constants.CKA_CLASS;
		class_data.pValue = PKCS11Constants.CKO_CERTIFICATE;

		CK_ATTRIBUTE certType = new CK_ATTRIBUTE();
		certType.type = PKCS11Constants.CKA_CERTIFICATE_TYPE;
		certType.pValue = PKCS11Constants.CKC_X_509;

		CK_ATTRIBUTE label = new CK_ATTRIBUTE();
		label.type = PKCS11Constants.CKA_LABEL;
		label.pValue = alias;

		CK_ATTRIBUTE id = new CK_ATTRIBUTE();
		id.type = PKCS11Constants.CKA_ID;
		id.pValue = iden;

		CK_ATTRIBUTE[] certTemplate = new CK_ATTRIBUTE[9];
		certTemplate[0] = class_data;
		// CKA_TOKEN true makes the object persist on the token instead of disappearing when the
		// session closes.
		certTemplate[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
		certTemplate[2] = label;
		certTemplate[3] = certType;
		certTemplate[4] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, cert_sub_val);
		// getCertificates, loadPublicKeys and loadPrivateKeys pair objects by this id, so a key is
		// matched to this certificate only if it was created with the same id.
		certTemplate[5] = id;
		certTemplate[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, cert_issuer);
		certTemplate[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, cert_serialnumb);
		certTemplate[8] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, cert_value);

		long rv;
		try {
			log.debug("C_CreateObject");
			if (0 != (rv = p11.C_CreateObject(hSession, certTemplate))) {
				log.debug("FIN makeCertificate");
				return rv;
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
			log.debug("FIN makeCertificate");
			return -1;
		}
		
		log.debug("FIN makeCertificate");
		return 0;
	}

	/**
	 * 
	 * Creates a new public key in smart card given the parameters
	 * 
	 * @param hSession
	 * @param alias
	 * @param iden
	 * @param cert_sub_val
	 * @param modulus
	 * @param public_exponent
	 * @return
	 */
	public long makePublicKey(long hSession, String alias, byte[] iden, byte[] cert_sub_val, byte[] modulus, byte[] public_exponent) {
		// Creates a persistent RSA public-key object from a modulus and a public exponent, with
		// the given label, id and subject. Return values follow the same rules as makeCertificate.
		log.debug("INICIO makePublicKey");
		
		log.debug("Parameters:");
		log.debug("- Alias: "+alias);
		log.debug("- Identifier: "+Utilities.bytesToHex(iden));
		log.debug("- Subject: "+Utilities.bytesToHex(cert_sub_val));
		log.debug("- Modulus: "+Utilities.bytesToHex(modulus));
		log.debug("- Public Exponent: "+Utilities.bytesToHex(public_exponent));

		CK_ATTRIBUTE class_data = new CK_ATTRIBUTE();
		class_data.type = PKCS11Constants.CKA_CLASS;
		class_data.pValue = PKCS11Constants.CKO_PUBLIC_KEY;

		CK_ATTRIBUTE keyType = new CK_ATTRIBUTE();
		keyType.type = PKCS11Constants.CKA_KEY_TYPE;
		keyType.pValue = PKCS11Constants.CKK_RSA;

		CK_ATTRIBUTE label = new CK_ATTRIBUTE();
		label.type = PKCS11Constants.CKA_LABEL;
		label.pValue = alias;

		CK_ATTRIBUTE id = new CK_ATTRIBUTE();
		id.type = PKCS11Constants.CKA_ID;
		id.pValue = iden;

		CK_ATTRIBUTE[] pubkeyTemplate = new CK_ATTRIBUTE[8];
		pubkeyTemplate[0] = class_data;
		pubkeyTemplate[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
		pubkeyTemplate[2] = label;
		pubkeyTemplate[3] = keyType;
		pubkeyTemplate[4] = id;

		pubkeyTemplate[5] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, cert_sub_val);

		// Drop the leading sign byte when the length isn't a multiple of 64
		if (modulus.length % 64 != 0 && modulus[0] == 0) {
			// Example: a 257-byte modulus starting with 0 (257 % 64 = 1) becomes 256 bytes, while
			// a 256-byte array is left alone even if its first byte is 0. An empty array has
			// length 0, a multiple of 64, so its first element is never read. copyOfRange builds a
			// new array and leaves the caller's array unchanged.
			modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
		}

		pubkeyTemplate[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, modulus);

		// The public exponent goes in as given, with no leading-byte trimming.
		pubkeyTemplate[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, public_exponent);

		long rv;

		try {
			log.debug("C_CreateObject");
			if (0 != (rv = p11.C_CreateObject(hSession, pubkeyTemplate))) {
				log.debug("FIN makePublicKey");
				return rv;
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
			log.debug("FIN makePublicKey");
			return -1;
		}
		log.debug("FIN makePublicKey");
		return 0;
	}

	/**
	 * 
	 * Creates a new private key in smart card given the parameters
	 * 
	 * @param hSession
	 * @param alias
	 * @param iden
	 * @param cert_sub_val
	 * @param privk_modulus
	 * @param privk_pubexponent
	 * @param privk_privexponent
	 * @param privk_primep
	 * @param privk_primeq
	 * @param privk_exponent1
	 * @param privk_exponent2
	 * @param privk_coefficient
	 * @return
	 */
	public long makePrivateKey(
		long hSession,
		String alias,
		byte[] iden,
		byte[] cert_sub_val,
		byte[] privk_modulus,
		byte[] privk_pubexponent,
		byte[] privk_privexponent,
		byte[] privk_primep,
		byte[] privk_primeq,
		byte[] privk_exponent1,
		byte[] privk_exponent2,
		byte[] privk_coefficient) 
	{
		// Creates a persistent, private and sensitive RSA private-key object that holds all CRT
		// components. Only the label, id, subject, modulus and public exponent are logged; the
		// private components are not. Return values follow the same rules as makeCertificate.
		log.debug("INICIO makePrivateKey");
		log.debug("Parameters:");
		log.debug("- Alias: "+alias);
		log.debug("- Identifier: "+Utilities.bytesToHex(iden));
		log.debug("- Subject: "+Utilities.bytesToHex(cert_sub_val));
		log.debug("- Modulus: "+Utilities.bytesToHex(privk_modulus));
		log.debug("- Public Exponent: "+Utilities.bytesToHex(privk_pubexponent));
		
		
		CK_ATTRIBUTE class_data = new CK_ATTRIBUTE();
		class_data.type = PKCS11Constants.CKA_CLASS;
		class_data.pValue = PKCS11Constants.CKO_PRIVATE_KEY;

		CK_ATTRIBUTE keyType = new CK_ATTRIBUTE();
		keyType.type = PKCS11Constants.CKA_KEY_TYPE;
		keyType.pValue = PKCS11Constants.CKK_RSA;

		CK_ATTRIBUTE label = new CK_ATTRIBUTE();
		label.type = PKCS11Constants.CKA_LABEL;
		label.pValue = alias;

		CK_ATTRIBUTE id = new CK_ATTRIBUTE();
		id.type = PKCS11Constants.CKA_ID;
		id.pValue = iden;

		CK_ATTRIBUTE[] privkeyTemplate = new CK_ATTRIBUTE[16];
		privkeyTemplate[0] = class_data;
		privkeyTemplate[1] = new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true);
		// Under PKCS#11, CKA_PRIVATE true hides the key until login, so getPrivateKeyObject,
		// loadPrivateKeys and getCertificates need a logged-in session to find it.
		privkeyTemplate[2] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, true);

		privkeyTemplate[3] = label;
		privkeyTemplate[4] = keyType;
		privkeyTemplate[5] = id;

		privkeyTemplate[6] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, cert_sub_val);

		// CKA_SENSITIVE true asks the token never to reveal the private components in plaintext
		// once they are stored.
		privkeyTemplate[7] = new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE, true);

		// Each big-integer component gets the same trimming rule as the modulus in makePublicKey.
		// For example, a 129-byte prime with a leading 0 (129 % 64 = 1) is stored as 128 bytes.
		if (privk_modulus.length % 64 != 0 && privk_modulus[0] == 0) {
			privk_modulus = Arrays.copyOfRange(privk_modulus, 1, privk_modulus.length);
		}

		privkeyTemplate[8] = new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS, privk_modulus);
		// The public exponent is stored untrimmed, as in makePublicKey.
		privkeyTemplate[9] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT, privk_pubexponent);

		if (privk_privexponent.length % 64 != 0 && privk_privexponent[0] == 0) {
			privk_privexponent = Arrays.copyOfRange(privk_privexponent, 1, privk_privexponent.length);
		}

		privkeyTemplate[10] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE_EXPONENT, privk_privexponent);

		if (privk_primep.length % 64 != 0 && privk_primep[0] == 0) {
			privk_primep = Arrays.copyOfRange(privk_primep, 1, privk_primep.length);
		}

		privkeyTemplate[11] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_1, privk_primep);

		if (privk_primeq.length % 64 != 0 && privk_primeq[0] == 0) {
			privk_primeq = Arrays.copyOfRange(privk_primeq, 1, privk_primeq.length);
		}

		privkeyTemplate[12] = new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIME_2, privk_primeq);

		if (privk_exponent1.length % 64 != 0 && privk_exponent1[0] == 0) {
			privk_exponent1 = Arrays.copyOfRange(privk_exponent1, 1, privk_exponent1.length);
		}

		privkeyTemplate[13] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_1, privk_exponent1);

		if (privk_exponent2.length % 64 != 0 && privk_exponent2[0] == 0) {
			privk_exponent2 = Arrays.copyOfRange(privk_exponent2, 1, privk_exponent2.length);
		}

		privkeyTemplate[14] = new CK_ATTRIBUTE(PKCS11Constants.CKA_EXPONENT_2, privk_exponent2);

		if (privk_coefficient.length % 64 != 0 && privk_coefficient[0] == 0) {
			privk_coefficient = Arrays.copyOfRange(privk_coefficient, 1, privk_coefficient.length);
		}

		privkeyTemplate[15] = new CK_ATTRIBUTE(PKCS11Constants.CKA_COEFFICIENT, privk_coefficient);

		long rv;

		try {
			log.debug("C_CreateObject");
			if (0 != (rv = p11.C_CreateObject(hSession, privkeyTemplate))) {
				log.debug("FIN makePrivateKey");
				return rv;
			}
		} catch (Exception ex) {
			log.error("Exception:", ex);
			log.debug("FIN makePrivateKey");
			return -1;
		}
		log.debug("FIN makePrivateKey");
		return 0;
	}

	/**
	 * Static, so shared by all instances: the constructor writes it, and getP11Instance replaces
	 * it with the canonical path before loading.
	 */
	private static String _pk11LibPath;

	/**
	 * Static copy of the module information from the most recent successful C_GetInfo in any
	 * instance.
	 */
	public static CK_INFO info = null;
	/**
	 * Set by getP11Instance. Every token method uses it directly, so each one throws
	 * NullPointerException until it has been set.
	 */
	public PKCS11 p11 = null;
}
