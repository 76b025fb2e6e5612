/*
 * Limits a Swing file chooser to directories and to files ending in .p12 or .pfx, and labels that
 * choice with a localized description.
 */
package com.obveren;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.filechooser.FileFilter;

final class CertificateFileFilter extends FileFilter {

	/**
	 * Método para controlar sólo los ficheros con extensión p12 o pfx.
	 */
    @Override
    public final boolean accept(File file) {
    	// Directories pass so the user can still browse into them, and the path is lowercased
    	// before the suffix test, so "KEY.PFX" and "key.pfx" both match.
    	if(file.isDirectory() || file.getAbsolutePath().toLowerCase().endsWith(".p12") || file.getAbsolutePath().toLowerCase().endsWith(".pfx")) {
            return true;
        }
      
        return false;
    }

    @Override
    public final String getDescription() {
        return ResourceBundle.getBundle("com/obveren/Bundle").getString("SelectFile.certFile")+ " (*.p12, *.pfx)";
    }

}
