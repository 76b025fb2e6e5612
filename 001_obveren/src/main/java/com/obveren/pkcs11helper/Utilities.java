package com.obveren.pkcs11helper;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.module.ModuleDescriptor;
import java.security.KeyStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities static class that provides all auxiliary methods.
 *
 */
public class Utilities {
    
    /**
     * Log
     */
    static Logger log = LogManager.getLogger(PKCS11Helper.class.getName());

    /**
     * Boolean that says if the OS is Mac.
     */
    public static boolean isMac = false;
    
    /**
     * Boolean that says if the OS is Linux.
     */
    public static boolean isLinux = false;
    
    /**
     * Boolean that says if the OS is Windows.
     */
    public static boolean isWindows = false;

    /**
     * Translate bytes to HEX value.
     *
     * @param bytes	Bytes array.
     * @return a string with the hexadecimal byte values.
     */
    public static String bytesToHex(byte[] bytes) {

        final char[] hexArray = "0123456789ABCDEF".toCharArray();

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Extract a substring from the base string.
     *
     * @param base	Base string.
     * @param inicio	Where begin to cut.
     * @param fin	Where end to cut.
     * @param subS	Whether to cut the result at position 62 at most.
     * @return result substring.
     */
    public static String extraerString(String base, String inicio, String fin, boolean subS) {

    	log.debug("INICIO extraerString");
    	log.debug("Parameters:");
    	log.debug("Base = " + base);
    	log.debug("Inicio = " + inicio);
    	log.debug("Fin = " + fin);
    	log.debug("SubS = " + subS);
    	
        int init = base.indexOf(inicio);
        int last = base.indexOf(fin, init);
        String res = null;
        try {
            if (init != -1) {
                if (last == -1) {
                    last = base.length();
                }
                if (subS && last > 62) {
                    last = 62;
                }
                res = base.substring(init + inicio.length(), last);
                log.debug("FIN extraerString OK");
                return res;
            }
            log.debug("FIN extraerString NO OK");
            return null;
        } catch (Exception ex) {
        	log.error("Exception:", ex);
        	log.debug("FIN extraerString NO OK");
            return null;
        }
    }

    /**
     * XOR two arrays of bytes.
     *
     * @param a	First array.
     * @param b	Second array.
     * @return resulting byte[] array.
     */
    public static byte[] xorArrays(byte[] a, byte[] b) {

        byte[] xor = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            xor[i] = (byte) ((a[i] ^ b[i]) & 0xFF);
        }
        return xor;
    }

    /**
     * Generate a new password dialog for a P12.
     *
     * @param frame	 The main Frame.
     * @return password to authenticate.
     */
    public static KeyStore.PasswordProtection passP12(Frame frame) {
    	PasswordDialogRunnable runnable = new PasswordDialogRunnable(frame, 
				4,
				false);
		runnable.run();
		return runnable.getPasswordProtection();
    }

    /**
     * Check the library version for Windows, Ubuntu, Debian, Fedora, Opensuse.
     *
     * @param os	 The OS.
     * @param lib	 Path or name of the lib.
     * @return boolean that says if the library version is right.
     */
    public static boolean checkVersionPKCS11(String os, String lib) {
    	
    	log.debug("INICIO checkVersionPKCS11");
    	log.debug("OS: " + os);
    	log.debug("Lib: " + lib);
    	
        if (os.contains("windows")) {
        	File script = null;
        	File result = null;
	        try {
	            script = File.createTempFile("xxxxx", ".vbs");
	            result = File.createTempFile("xxxxx", ".txt");
	            FileWriter fwrt = new FileWriter(script);
	            fwrt.append(
	           		"Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\r\n" +
	           		"Wscript.Echo objFSO.GetFileVersion(\"" + lib + "\")"
	            );
	            fwrt.close();
	            
	            Process p = Runtime.getRuntime().exec("cmd.exe /c" + 
	            									  "cscript " + script.getAbsolutePath() + 
	            									  " >" +
	            									  result.getAbsolutePath()
            									 );
	            int ret = p.waitFor();
	            if(ret == 0) {
		            BufferedReader rd = null;
		            try {
		            	rd = new BufferedReader(new FileReader(result));
		            	String s = null;
		                while(null != (s = rd.readLine())) {
		                	if(s.matches("^[\\d\\.]+$"))
		                		break;
		                }
		                
		                boolean res = ModuleDescriptor.Version.parse(s.trim()).compareTo(ModuleDescriptor.Version.parse("1.0.2.1")) >= 0;
		                log.debug("FIN checkVersionPKCS11");
		                return res;
		            }
		            catch(Exception ex) {
		            	log.error("Exception:", ex);
		            }
		            finally {
		            	try {
		            		rd.close();
		            	}
		            	catch(Exception ex) {
			            	log.error("Exception:", ex);
		            	}
		            }
	            }
	        } 
	        catch (IOException | InterruptedException ex) {
	            log.error("Exception:", ex);
	        }
	        finally {
	        	script.delete();
	        	result.delete();
	        }
        }
        else if (os.contains("ubuntu") || os.contains("debian")) {
            Process child = null;
            try {
                child = Runtime.getRuntime().exec(new String[]{"dpkg", "-l", lib});
                child.waitFor();
            } catch (IOException | InterruptedException ex) {
                log.error("Exception:", ex);
                return false;
            }
            BufferedReader buf = new BufferedReader(new InputStreamReader(child.getInputStream()));
            int i = 0;
            String line;
            String[] parts = new String[7];
            try {
                while ((line = buf.readLine()) != null && i < parts.length) {
                    parts[i] = line;
                    i++;
                }
            } catch (IOException ex) {
                log.error("Exception:", ex);
            }
            String version = (i > 0 ? parts[i - 1] : "").replaceAll("\\s", "");
            int init = version.indexOf(lib);
            int last = 0;
            if (init != -1) {
                last = init + lib.length() + 3;
                version = version.substring(init + lib.length(), last);
                log.debug("FIN checkVersionPKCS11");
                return version.compareTo("1.3") >= 0;
            }
            log.debug("FIN checkVersionPKCS11");
            return false;
        } else if (os.contains("fedora") || os.contains("opensuse")) {
            Process child = null;
            try {
                child = Runtime.getRuntime().exec(new String[]{"rpm", "-q", lib});
                child.waitFor();
            } catch (IOException | InterruptedException ex) {
                log.error("Exception:", ex);
                return false;
            }
            BufferedReader buf = new BufferedReader(new InputStreamReader(child.getInputStream()));
            String version = "";
            try {
                version = buf.readLine();
            } catch (IOException ex) {
                log.error("Exception:", ex);
            }
            lib = lib + "-";
            int init = version.indexOf(lib);
            int last = 0;
            if (init != -1) {
                last = init + lib.length() + 3;
                version = version.substring(init + lib.length(), last);
                log.debug("FIN checkVersionPKCS11");
                return version.compareTo("1.3") >= 0;
            }
            log.debug("FIN checkVersionPKCS11");
            return false;
        }

        log.debug("FIN checkVersionPKCS11");
        return false;
    }

    /**
     * Get Linux architecture.
     *
     * @return String of Linux architecture.
     */
    public static String getLinuxArch() {

    	log.debug("INICIO getLinuxArch");
        String[] parts = null;
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"uname", "-m"});
            InputStream in = process.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            try {
                parts = r.readLine().split(":");
                log.debug("FIN getLinuxArch");
                return parts[0].trim();
            } catch (Exception e) {
                log.error("Exception:", e);
                log.debug("FIN getLinuxArch");
                return null;
            }
        } catch (IOException ex) {
            log.error("Exception:", ex);
            log.debug("FIN getLinuxArch");
            return null;
        }
    }

    /**
     * Get Linux distribution.
     *
     * @return String of Linux distribution.
     */
    public static String getLinuxDistribution() {

    	log.debug("INICIO getLinuxDistribution");
        String[] parts = null;

        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{"lsb_release", "-i"});
            InputStream in = process.getInputStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            try {
                parts = r.readLine().split(":");
                log.debug("FIN getLinuxDistribution");
                return parts[1].trim();
            } catch (Exception e) {
                log.error("Exception:", e);
                log.debug("FIN getLinuxDistribution");
                return null;
            }
        } catch (IOException ex) {
            log.error("Exception:", ex);
            log.debug("FIN getLinuxDistribution");
            return null;
        }
    }

    /**
     * Show a combo box with a String[] given.
     *
     * @param frame	Main Frame.
     * @param items	String[] of items that will appear in the combo box.
     * @return Return the index of the selected item.
     */
    public static int generateCombo(Frame frame, String[] items) {
    	
    	ComboBoxDialogRunnable runnable = new ComboBoxDialogRunnable(frame, items);
		runnable.run();
		if(runnable.getIndexCombo() != -1)	
			return runnable.getIndexCombo();
		else
			return -1;
    }
}
