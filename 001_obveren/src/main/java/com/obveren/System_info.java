/*
 * Writes the system part of the report through a Report. It reads the Windows version, build,
 * architecture and browser versions from the registry, runs shell commands for the Java version
 * and the state of four services, and lists the card terminals given to the constructor. dump_info
 * must run after Report.createTOC, because its insertTitle1 and insertTitle2 headings look up
 * table-of-contents entries by exact title. Each command's output comes back as a BufferedReader,
 * which is read and closed before the shared r and cmd fields are reused.
 */
package com.obveren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardTerminal;

public class System_info {

    private Report _dr;
    private List<CardTerminal> _terminals;
    BufferedReader r;
    String cmd;

    /**
     * The list may be null, in which case dump_info reports that no reader was detected.
     */
    public System_info(List<CardTerminal> terminals) {
        this._terminals = terminals;
    }

    /**
     * Writes the sections in a fixed order; the titles passed to insertTitle1 and insertTitle2
     * match entries 1 to 3 of createTOC. A null value passed alone to insertParagraph prints its
     * placeholder text, but a null concatenated with other text appears as the word null.
     */
    public void dump_info(Report drawReport) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception {
// The Writer wraps the same report and runs the shell commands below; executeCommand hands back
// their output as a BufferedReader.
Writer wr = new Writer(drawReport);

        this._dr = drawReport;
        this._dr.insertTitle1("Información del sistema");

//      PROPIEDADES DEL SISTEMA
        this._dr.insertTitle2("Entorno");

//       Sistema operativo //HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Windows NT\CurrentVersion
        this._dr.insertTitle3("Sistema operativo");

        String os = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ProductName", 0);
        String version = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentVersion", 0);

        String CurrentBuild = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "CurrentBuild", 0);
        String ReleaseId = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "ReleaseId", 0);

        String arch = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "PROCESSOR_ARCHITECTURE", 0);

        this._dr.insertParagraph(os + " v." + version);
        // Known release ids get an update name appended, so 1607 becomes "1607 (Anniversary
        // Update)"; other ids print unchanged, and a null or empty id skips the line.
        if (ReleaseId != null && ReleaseId.length() > 0) {
            switch (ReleaseId) {
                case "1511":
                    ReleaseId = ReleaseId + " (November Update)";
                    break;
                case "1607":
                    ReleaseId = ReleaseId + " (Anniversary Update)";
                    break;
                case "1703":
                    ReleaseId = ReleaseId + " (Creators Update)";
                    break;
                case "1709":
                    ReleaseId = ReleaseId + " (Fall Creators Update)";
                    break;
                default:
                    break;
            }
            this._dr.insertParagraph("ReleaseId:" + ReleaseId);
        }
        if (CurrentBuild != null && CurrentBuild.length() > 0) {
            this._dr.insertParagraph("Build:" + CurrentBuild);
        }
        this._dr.insertParagraph("Arquitectura: " + arch);

        // BROWSER(s)
        this._dr.insertTitle3("Navegadores");
        
        String resultChrome = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 0);
        String resultChrome2 = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 0);
        
        // The first browser's version comes from the first of two uninstall registry keys that
        // gives a non-null value; when both are null, its install folder is scanned instead.
        if (resultChrome != null) {
            this._dr.insertParagraph("Google Chrome: v." + resultChrome);
        } else if (resultChrome2 != null) {
            this._dr.insertParagraph("Google Chrome: v." + resultChrome2);
        } else {  // Look for a version-named folder in the install directory
            String p = "C:\\Program Files (x86)\\Google\\Chrome\\Application";
            // The folder follows Writer.isWin32: Program Files when it is true, Program Files
            // (x86) otherwise.
            if (Writer.isWin32) {
                p = "C:\\Program Files\\Google\\Chrome\\Application";
            }
            Path path = Paths.get(p);
            if (Files.exists(path)) {
                File dir = new File(p);
                String[] directories = dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File current, String name) {
                        return new File(current, name).isDirectory();
                    }
                });
                if (directories.length > 0) {
                    for (String directory : directories) {
                        // A folder name such as 1.2.3 matches the dotted-number pattern and ends
                        // the search. Each non-matching name resets the result to the not-detected
                        // text, so that text remains only if no folder matches.
                        if (directory.matches("\\d+(?:\\.\\d+)+")) {
                            resultChrome = "Google Chrome: v." + directory;
                            break;
                        } else {
                            resultChrome = "Google Chrome not detected";
                        }
                    }
                    this._dr.insertParagraph(resultChrome);
                } else {
                    this._dr.insertParagraph("Google Chrome not detected");
                }
            } else {
                this._dr.insertParagraph("Google Chrome not detected");
            }
        }

        // Tries four lookups of CurrentVersion in turn: the same key with three different final
        // arguments, then the WOW6432Node path. The first non-null value is kept.
        String resultFirefox = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_64KEY);
        if (resultFirefox == null) {
            resultFirefox = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        if (resultFirefox == null) {
            resultFirefox = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\Mozilla\\Mozilla Firefox", "CurrentVersion", 0);
        }
        if (resultFirefox == null) {
            resultFirefox = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "SOFTWARE\\WOW6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", 0);
        }
        if (resultFirefox != null) {
            this._dr.insertParagraph("Mozilla Firefox: v." + resultFirefox);
        } else {
            this._dr.insertParagraph("Mozilla Firefox not detected");
        }
        // svcVersion is read first, and Version only when svcVersion is null.
        String resultIE = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Internet Explorer", "svcVersion", 0);
        if (resultIE != null) {
            this._dr.insertParagraph("Internet Explorer: v." + resultIE);
        } else {
            resultIE = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE, "Software\\Microsoft\\Internet Explorer", "Version", 0);
            if (resultIE != null)
                this._dr.insertParagraph("Internet Explorer: v." + resultIE);
            else
                this._dr.insertParagraph("Internet Explorer not detected");
        }

        this._dr.insertTitle3("Java");
        cmd = "java -version";
        r = wr.executeCommand(cmd);
        String line = "";
        // The do-while first adds the initial empty string as a paragraph, then one paragraph per
        // output line until readLine returns null.
        do {
            this._dr.insertParagraph(line);
            line = r.readLine();
        } while (line != null);
        r.close();
        
        // Lectores de tarjeta conectados
        this._dr.insertTitle3("Lectores conectados");
        // A null list prints the no-reader message, while an empty list leaves the heading with no
        // entries; each terminal is printed through its toString.
        if (this._terminals != null) {
            Iterator iter = this._terminals.iterator();
            while (iter.hasNext()) {
                this._dr.insertParagraph(iter.next().toString());
            }
        } else {
            this._dr.insertParagraph("No se ha detectado ningún lector conectado.");
        }

        // -------------------------------------------------------------------------------------------------
//        // Services
        this._dr.insertTitle2("Servicios del sistema");

//        // Servicio de tarjeta inteligente " 
        this._dr.insertTitle3("Servicio de Tarjeta Inteligente (scardsvr)");
        

        // Only the first output line is used, the one the findstr filter keeps for ESTADO. If the
        // command yields nothing, readLine returns null and insertParagraph prints its
        // placeholder; the three queries below work the same way.
        cmd = "sc query \"scardsvr\" | findstr \"ESTADO\"";
        r = wr.executeCommand(cmd);
        this._dr.insertParagraph(r.readLine());
        r.close();

        // Servicio de Propagador de Certificados  
        this._dr.insertTitle3("Servicio de Propagador de Certificados (certpropsvc)");

        cmd = "sc query \"certpropsvc\" | findstr \"ESTADO\"";
        r = wr.executeCommand(cmd);
        this._dr.insertParagraph(r.readLine());
        r.close();

        // Servicio de Plug and Play "
        this._dr.insertTitle3("Servicio de Plug and Play (plugplay)");
        
        cmd = "sc query \"plugplay\" | findstr \"ESTADO\"";
        r = wr.executeCommand(cmd);
        this._dr.insertParagraph(r.readLine());
        r.close();

        // Servicio de Directiva de extracción de tarjetas inteligentes
        this._dr.insertTitle3("Servicio de Directiva de extracción de tarjetas inteligentes (SCPolicySvc)");
        cmd = "sc query \"SCPolicySvc\" | findstr \"ESTADO\"";
        r = wr.executeCommand(cmd);
        this._dr.insertParagraph(r.readLine());
        r.close();
    }
}
