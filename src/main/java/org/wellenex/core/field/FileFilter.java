/*
 * Rejects directory entries whose names end in "JDiy.xml" or "Thumbs.db" or start with a dot, so
 * listings of entity folders skip the XML data file, thumbnail caches and hidden files.
 */
package org.wellenex.core.field;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Entity file System filter with Rs creation
 */
class FileFilter implements FilenameFilter {

	private boolean isJcXmlFile(String fn) {
		if ( fn.endsWith("JDiy.xml") ) return true;
		else return false;
	}

	private boolean isThumbs( String fn ){
		if ( fn.endsWith("Thumbs.db") ) return true;
		else return false;
	}

	private boolean isLinuxHidden( String fn ){
		if ( fn.startsWith(".") ) return true;
		else return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		if ( isJcXmlFile(name) 
			|| isThumbs(name) 
			|| isLinuxHidden(name) ) 
			return false;
		else return true;
	}

	public FileFilter() {}

}
