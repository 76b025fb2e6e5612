package com.obveren;

import java.io.BufferedReader;

/**
 * Lectura del registro de Windows mediante "reg query".
 */
public class WinRegistry {

    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;
    public static final int KEY_WOW64_64KEY = 0x100;
    public static final int KEY_WOW64_32KEY = 0x200;

    /**
     * Lee un valor de texto del registro.
     *
     * @param hkey HKEY_LOCAL_MACHINE o HKEY_CURRENT_USER
     * @param key Clave
     * @param valueName Nombre del valor
     * @param wow64 0, KEY_WOW64_64KEY o KEY_WOW64_32KEY
     * @return El valor, o null si no existe
     */
    public static String readString(int hkey, String key, String valueName, int wow64) {
        // Any hkey other than HKEY_CURRENT_USER is queried as HKLM.
        String hive = hkey == HKEY_CURRENT_USER ? "HKCU" : "HKLM";
        // Any other wow64 value adds no switch, so reg uses its default view.
        String view = wow64 == KEY_WOW64_64KEY ? " /reg:64" : wow64 == KEY_WOW64_32KEY ? " /reg:32" : "";
        // executeCommand does not use the report, so a Writer without one is enough here.
        try (BufferedReader r = new Writer(null).executeCommand("reg query \"" + hive + "\\" + key + "\" /v \"" + valueName + "\"" + view)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Columns are split on two or more spaces or a tab. The limit of 3 keeps spaces
                // inside the data, e.g. "Path    REG_SZ    C:\Program Files\X" gives three parts.
                String[] parts = line.trim().split("\\s{2,}|\\t", 3);
                if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_")) {
                    return parts[2];
                }
            }
        } catch (Exception ex) {
            // Any failure is reported the same way as a missing value.
            return null;
        }
        return null;
    }
}
