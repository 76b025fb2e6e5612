/*
 * Gathers diagnostic details about a DNIe installation into a Report. dump_info wraps the given
 * Report in a Writer and also keeps it in the report field, so section titles added through report
 * and entries produced by the Writer land in one output. Each title is therefore inserted just
 * before the calls it heads. The steps run in a fixed order: registry keys, uninstall entries,
 * driver files, leftover installer files in the user's LocalLow folder, and DriverStore folders
 * whose names begin with dni.
 */
package com.obveren;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DNIe_info  {
	
	Report report ; 
	
	/**
	 * Exceptions from the Writer calls or the command output propagate, except those from the
	 * second uninstall lookup; any propagated failure stops the dump part way, leaving only the
	 * sections written so far.
	 */
	public void dump_info(Report d) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception  {			
	
		
		Writer wr = new Writer(d);	
		
		// Only the first output line is read and used as the user name, which later builds the
		// C:\Users\<name> paths for DNIeService.exe and LocalLow.
		BufferedReader r = wr.executeCommand("echo %username%");
		String username = r.readLine();
		r.close();
				
		report = d;
		report.insertTitle1("Información sobre instalación DNIe");
		
		report.insertTitle2("Registro del sistema");
		

		// Keys are queried under both Wow6432Node and the native SOFTWARE branch so that entries
		// from either registry view on 64-bit Windows are captured.
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\DNIe Config");  
		wr.writeKeyInfo("HKLM", "SOFTWARE\\DNIe Config"); 
		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIe_v1.0");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIeCM");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIeCM_CL");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIe_v1.0");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIeCM");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Calais\\SmartCards\\DNIeCM_CL");
		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Defaults\\Provider");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\Defaults\\Provider\\DNIeCSP");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\Defaults\\Provider\\DNIeCSP");
		
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Wow6432Node\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv\\UsrDNIeCertStore");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Cryptography\\OID\\EncodingType 0\\CertDllOpenStoreProv\\UsrDNIeCertStore");
		wr.writeKeyInfo("HKLM", "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run\\RegistrarDNIeCertStoreDLL");
		
		wr.writeKeyInfo("HKCU", "Software\\Microsoft\\SystemCertificates\\My\\PhysicalStores");
		wr.writeKeyInfo("HKCU", "Software\\Microsoft\\SystemCertificates\\My\\PhysicalStores\\DNI electrónico");
		
		// This native Uninstall lookup is unguarded, so an exception ends the dump here; the
		// Wow6432Node lookup below swallows its exceptions so the Drivers section is still
		// written.
		wr.writeKeyInfoUninstall("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall","DNIe");
		try {
		wr.writeKeyInfoUninstall("SOFTWARE\\WOW6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall","DNIe");
		}catch(Exception e) {
	}
		report.insertTitle2("Drivers");
		
		report.insertTitle3("Ficheros relacionados con driver P11");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIe_P11_priv.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIe_P11_pub.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIe_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\sysWOW64\\DNIe_P11.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIe_P11_x64.dll");
		
		report.insertTitle3("Ficheros relacionados con driver CSP");
		wr.writeDriversInfo("C:\\Windows\\system32\\dniecsp.dll");		
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\dniecsp.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\UsrDNIeCertStore.dll");
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\UsrDNIeCertStore.dll");

		report.insertTitle3("Ficheros relacionados con driver CardModule");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIeCMx86.dll");	
		wr.writeDriversInfo("C:\\Windows\\sysWow64\\DNIeCMx86.dll");
		wr.writeDriversInfo("C:\\Windows\\system32\\DNIeCMx64.dll");
		
		wr.writeDriversInfo("C:\\Users\\"+username+"\\AppData\\Local\\DNIeService.exe");
		
	     File dir = new File("C:\\Users\\"+username+"\\AppData\\LocalLow");     

	     String[] filesList = dir.list(new FilenameFilter() {
	         public boolean accept(File current, String name) {
	             return new File(current, name).isFile();
	         }
	     });
	    
	     report.insertText("Ficheros residuos DNIe");
	     // File.list returns null when the folder is missing or unreadable, so that case and an
	     // empty folder both give the no-leftovers line.
	     if(filesList!=null&& filesList.length>0) {
		     int wasteFiles = 0;	
		    
			    for(int i=0;i<filesList.length;i++) {
			    	 // Matching is case-sensitive: DNIe_setup.tmp.exe is listed, but
			    	 // dnie_setup.tmp.exe and DNIe_setup.exe are not. wasteFiles lets the
			    	 // no-leftovers line appear once when files exist but none match.
			    	 if((filesList[i].startsWith("DNI"))&&(filesList[i].endsWith(".tmp.exe"))) {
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
	 	// Without this folder nothing is written for the DriverStore part.
	 	if(Files.exists(path)) {	 	 
		     dir = new File("C:\\Windows\\System32\\DriverStore\\FileRepository"); 		    
		     String[] directories = dir.list(new FilenameFilter() {
		      public boolean accept(File current, String name) {
		          return new File(current, name).isDirectory();
		        }
		     });
		     if(directories.length>0) {			    	
				    for(int i=0; i<directories.length;i++) {	
				    	// Only folders starting with lowercase dni are expanded, and only their
				    	// direct entries are listed, with no recursion.
				    	if((directories[i].startsWith("dni"))) {
				    		report.insertText("C:\\Windows\\System32\\DriverStore\\FileRepository\\"+directories[i]);
				    		report.insertText2("Contenido carpeta:");
				    		   File directory = new File(dir+"\\"+directories[i]);
					    	   File[] files = directory.listFiles();			    	   
							   for (int j = 0; j < files.length; j++)//lista los ficheros y directorios de la carpeta del driver
						       {
								   // Entries that are neither regular files nor directories are
								   // skipped.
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
	}

}
