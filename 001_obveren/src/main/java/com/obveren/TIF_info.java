/*
 * Writes a TIF installation section into the given report through a Writer built on that same
 * report: TIF registry keys under the 64-bit and 32-bit (Wow6432Node) views, TIF uninstall entries
 * in both views, and then the P11 driver DLLs looked up in the system folders and by bare file
 * name.
 */
package com.obveren;

import java.lang.reflect.InvocationTargetException;

public class TIF_info {

	Report report ;

	public void dump_info(Report d) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception  {

		Writer wr = new Writer(d);

		report = d;
		report.insertTitle1("Información sobre instalación TIF");

		report.insertTitle2("Registro del sistema  ");

		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\TIF");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\TIF");

		wr.writeKeyInfoUninstall("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall","TIF");
		try {
		// Any exception from the 32-bit uninstall lookup is caught and dropped, so the driver
		// sections are still written; exceptions from the other calls go on to the caller.
		wr.writeKeyInfoUninstall("SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall","TIF");
		}catch(Exception e) {
	}
		report.insertTitle2("Drivers  ");

		report.insertTitle3("Ficheros relacionados con driver P11");
		wr.writeDriversInfo("C:\\Windows\\system32\\TIF_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\sysWOW64\\TIF_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\TIF_P11_x64.dll");

		// El puesto lleva la librería en su carpeta de trabajo (PKCS11Helper.initHelper tipo 3)
		report.insertTitle2("Puesto de expedición");
		wr.writeDriversInfo("TIF_P11.dll");
		wr.writeDriversInfo("TIF_P11_x64.dll");
	}

}
