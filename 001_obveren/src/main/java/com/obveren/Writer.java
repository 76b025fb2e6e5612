package com.obveren;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;

/**
 * Escribe en el informe la información del sistema Windows: registro,
 * ficheros de drivers y aplicaciones instaladas.
 */
public class Writer {

    /**
     * Windows de 32 bits (sin "Program Files (x86)").
     */
    public static boolean isWin32 = System.getenv("ProgramFiles(x86)") == null;

    private final Report report;

    public Writer(Report report) {
        this.report = report;
    }

    /**
     * Ejecuta una línea de comandos mediante "cmd /c".
     *
     * @param command Línea de comandos
     * @return Lector de la salida del comando, errores incluidos
     * @throws IOException
     */
    public BufferedReader executeCommand(String command) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", command);
        // Error text goes to the same reader, so callers must tell error lines from data.
        // writeKeyInfo drops lines starting with "ERROR".
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Output is decoded as UTF-8; the reader reaches its end when the command closes its
        // output.
        return new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
    }

    /**
     * Escribe el contenido de una clave del registro, o que no existe.
     *
     * @param hive Rama del registro (HKLM, HKCU)
     * @param key Clave
     * @throws IOException
     */
    public void writeKeyInfo(String hive, String key) throws IOException {
        // The heading is written before the query, so it appears even when the key is missing.
        report.insertText(hive + "\\" + key);
        BufferedReader r = executeCommand("reg query \"" + hive + "\\" + key + "\"");
        boolean found = false;
        String line;
        while ((line = r.readLine()) != null) {
            // Blank and error lines do not count, so if reg prints only an error the key is
            // reported as missing.
            if (line.trim().length() > 0 && !line.startsWith("ERROR")) {
                report.insertParagraph(line.trim());
                found = true;
            }
        }
        r.close();
        if (!found) {
            report.insertText2("No existe la clave");
        }
    }

    /**
     * Escribe las aplicaciones desinstalables cuyo nombre contiene el dado.
     *
     * @param key Clave Uninstall del registro
     * @param name Nombre buscado
     * @throws IOException
     */
    public void writeKeyInfoUninstall(String key, String name) throws IOException {
        report.insertText("HKLM\\" + key + " (" + name + ")");
        // /s searches subkeys, /f gives the pattern and /d limits the match to value data.
        BufferedReader r = executeCommand("reg query \"HKLM\\" + key + "\" /s /f \"" + name + "\" /d");
        boolean found = false;
        String line;
        while ((line = r.readLine()) != null) {
            // Only value lines carry a REG_ type; subkey path lines are skipped.
            if (line.contains("REG_")) {
                report.insertParagraph(line.trim());
                found = true;
            }
        }
        r.close();
        if (!found) {
            report.insertText2("No se ha encontrado ninguna aplicación");
        }
    }

    /**
     * Escribe la fecha y el tamaño de un fichero de driver, o que no existe.
     *
     * @param path Ruta del fichero
     */
    public void writeDriversInfo(String path) {
        // With an empty note the line reads "path  - ..." with two spaces.
        writeAppsInfo(path, "");
    }

    /**
     * Escribe la fecha y el tamaño de un fichero de aplicación, o que no existe.
     *
     * @param path Ruta del fichero
     * @param note Nota que acompaña al nombre
     */
    public void writeAppsInfo(String path, String note) {
        File file = new File(path);
        // isFile is false for directories too, so they are reported as missing.
        if (file.isFile()) {
            // The date is day/month/year with 24-hour time, in the local time zone.
            report.insertParagraph(path + " " + note + " - "
                    + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(file.lastModified())
                    + " - " + file.length() + " bytes");
        } else {
            report.insertParagraph(path + " " + note + " - No existe");
        }
    }
}
