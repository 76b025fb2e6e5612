/*
 * Collects diagnostic details about a TC-FNMT card installation into a Report. dump_info wraps the
 * given Report in a Writer and also stores it in the report field, so titles and Writer entries
 * share one output and each title must precede the calls it introduces. The steps run in order:
 * registry keys, uninstall entries, driver files, leftover installer files in the user's LocalLow
 * folder, DriverStore folders starting with tc, and finally the installed applications. A user
 * name read from command output builds the per-user paths, and Writer.isWin32 chooses the Program
 * Files folder for the application paths.
 */
package com.obveren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FNMT_info {

	Report report ; 
	
	/**
	 * Exceptions from the Writer calls or reading the command output propagate, except those from
	 * the Wow6432Node uninstall lookup; a propagated failure leaves the report holding only the
	 * sections written before it.
	 */
	public void dump_info(Report d) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception  {

		
		Writer wr = new Writer(d);	
		
		// The first line of the command output becomes the user name; it is used only in the
		// C:\Users\<name> paths for TC_Service.exe and LocalLow.
		BufferedReader r = wr.executeCommand("echo %username%");
		String username = r.readLine();		
		
		report = d;
		report.insertTitle1("Información sobre instalación TC-FNMT");
		
		report.insertTitle2("Registro del sistema ");
		

		// Every key is checked under Wow6432Node and under the native branch, so registrations
		// made in either registry view on 64-bit Windows show up.
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\FNMT-RCM");  
		wr.writeKeyInfo("HKLM", "SOFTWARE\\FNMT-RCM"); 
	
		// The TransactionTimeoutDelay entry under Calais is queried in both views as well, ahead
		// of the card entries.
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\TransactionTimeoutDelay");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\TransactionTimeoutDelay");		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_SLE_FN-19");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_SLE_FN-20");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_ST");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_TC");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM_V2_3");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM_CRYPT");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_SLE_FN-19");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_SLE_FN-20");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_ST");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\FNMT-RCM_TC");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM_V2_3");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\TC_FNMT_CM_CRYPT");
		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Defaults\\Provider");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Defaults\\Provider\\CeresCSP");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\CeresCSP");
		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv\\CeresCertStore");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv\\CeresCertStore");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\\RegistrarCeresCertStoreDLL");
		
		wr.writeKeyInfo("HKCU", "Software\\Microsoft\\SystemCertificates\\My\\PhysicalStores");
		wr.writeKeyInfo("HKCU", "Software\\Microsoft\\SystemCertificates\\My\\PhysicalStores\\Tarjeta Ceres");
		
		// This lookup has no try block, so its exception ends the whole dump; the Wow6432Node
		// lookup that follows ignores any exception and the Drivers section still runs.
		wr.writeKeyInfoUninstall("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall","FNMT");
		try {
		wr.writeKeyInfoUninstall("SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall","FNMT");
		}catch(Exception e) {
	}
		report.insertTitle2("Drivers ");
		
		report.insertTitle3("Ficheros relacionados con driver P11");
		// Paths in system32 and sysWow64 are both tried; on 64-bit Windows sysWow64 holds the
		// 32-bit copies.
		wr.writeDriversInfo("C:\\Windows\\system32\\FNMT_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\FNMT_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\FNMT_P11_x64.dll");
		
		report.insertTitle3("Ficheros relacionados con driver CSP");
		wr.writeDriversInfo("C:\\Windows\\system32\\Cerescsp.dll");		
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\Cerescsp.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\CeresCertStore.dll");
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\CeresCertStore.dll");

		report.insertTitle3("Ficheros relacionados con driver CardModule");
		wr.writeDriversInfo("C:\\Windows\\system32\\TC_FNMT_CMx86.dll");	
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\TC_FNMT_CMx86.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\TC_FNMT_CMx64.dll");
	
		wr.writeDriversInfo("C:\\Users\\"+username+"\\AppData\\Local\\TC_Service.exe");
		
	     File dir = new File("C:\\Users\\"+username+"\\AppData\\LocalLow");     

	     // The filter keeps regular files only, so subfolders never reach the name test.
	     String[] filesList = dir.list(new FilenameFilter() {
	         public boolean accept(File current, String name) {
	             return new File(current, name).isFile();
	         }
	     });
	    
	     report.insertText("Ficheros residuos TC-FNMT");
	     // File.list returns null for a missing or unreadable folder; that case and an empty
	     // folder both report no leftovers.
	     if(filesList!=null&& filesList.length>0) {
		     int wasteFiles = 0;	
		    
			    for(int i=0;i<filesList.length;i++) {
			    	 // The test is case-sensitive: TC_setup.tmp.exe matches, while
			    	 // tc_setup.tmp.exe and TC_setup.exe do not. wasteFiles makes the no-leftovers
			    	 // line appear once when files exist but none match.
			    	 if((filesList[i].startsWith("TC"))&&(filesList[i].endsWith(".tmp.exe"))) {
			    		report.insertParagraph(filesList[i]);
			    		wasteFiles ++; 
			    	 }
			    }
			    if(wasteFiles == 0) {
			    	report.insertText2("No hay residuos");
			    }
	     }else {
	    	 report.insertText2("No hay residuos");
	     }
	     
	     Path path = Paths.get("C:\\Windows\\System32\\DriverStore\\FileRepository");
	  	// When the DriverStore folder is absent, this part writes nothing and the method goes on
	  	// to the applications.
	  	if(Files.exists(path)) {	 	 
		     dir = new File("C:\\Windows\\System32\\DriverStore\\FileRepository");
		     String[] directories = dir.list(new FilenameFilter() {
		       public boolean accept(File current, String name) {
		            return new File(current, name).isDirectory();
		         }
		     });
				 if(directories.length>0) {			    	
						 for(int i=0; i<directories.length;i++) {		 
						    	// The prefix here is lowercase tc, unlike the uppercase TC used
						    	// for leftover files, and only each folder's direct entries are
						    	// listed.
						    	if((directories[i].startsWith("tc"))) {
						    		report.insertText("C:\\Windows\\System32\\DriverStore\\FileRepository\\"+directories[i]);	
						    		report.insertText2("Contenido carpeta:");
						    		   File directory = new File(dir+"\\"+directories[i]);
							    	   File[] files = directory.listFiles();
									   for (int j = 0; j < files.length; j++)//lista los ficheros y directorios de la carpeta del driver
								       {
										   // Entries that are neither regular files nor
										   // directories are left out of the listing.
										   if (files[j].isFile()) {
											   report.insertParagraph("File " + files[j].getName());
								           } else if (files[j].isDirectory()) {
								        	   report.insertParagraph("Directory " + files[j].getName());
								           } 
								       }
							   }
				    	}
				  } 
		  	}
	  	
		report.insertTitle2("Aplicaciones");
		// ruta gets the (x86) suffix when Writer.isWin32 is false, e.g. C:\Program Files
		// (x86)\FNMT-RCM\Aplicaciones\Cambiar PIN.exe; when it is true, the plain C:\Program Files
		// folder is used.
		String ruta = "C:\\Program Files";
		if(!Writer.isWin32)ruta+=" (x86)";
		// The second argument is a label handed along with each path: empty for the current
		// executable names and (antiguo) for the older names checked beside them.
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Actualizador de Certificados.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\ActualizaCerts.exe","(antiguo)");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Actualizador de Claves.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Cambiar PIN.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\CambiarPIN.exe","(antiguo)");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Desbloquear PIN.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\DesbloquearTarjeta.exe","(antiguo)");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Gestor de Certificados.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Gestor_Certificados.exe","(antiguo)");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Importador de Certificados.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\CeresImportCertificate.exe","(antiguo)");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\Ordenar Certificados.exe","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\ccmng.exe","(antiguo)");
		// The lib jars are looked up under the same base folder that ruta selects.
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\lib\\PKCS11HelperLibrary.jar","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\lib\\swing-layout-1.0.4.jar","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\lib\\log4j-1.2-api-2.7.jar","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\lib\\log4j-api-2.7.jar","");
		wr.writeAppsInfo(ruta+"\\FNMT-RCM\\Aplicaciones\\lib\\log4j-core-2.7.jar","");
	
	} 
}
