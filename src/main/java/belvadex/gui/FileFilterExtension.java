package belvadex.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A convenience implementation of FileFilter that filters out all files except those with extension specified in the string: ext1;ext2;ext3
 */

public class FileFilterExtension extends FileFilter {
	String[] extensions;

	/**
	 * Constructor
	 * 
	 * @param ext Plain extension sequence: ext1;ext2;ext3
	 */
	public FileFilterExtension(String ext) {
		extensions = ext.split(";");
	}

	/**
	 * Decide if the file pointed to by f should be present in a listing. The f only passes if the extension of the file is the some to the specified extension in the Constructor
	 * 
	 * @param f
	 *            The file that is to be tested
	 */
	@Override
	public boolean accept(File f) {
		for (String ext : extensions) {
			if (f.getName().toLowerCase().endsWith("." + ext.toLowerCase()))
				return true;
			if (f.isDirectory())
				return true;
		}
		return false;
	}

	/**
	 * Return a description of the file/directory fileter.
	 * 
	 * @return String
	 */
	@Override
	public String getDescription() {
		String description = "";
		for (String ext : extensions) {
			if (description.length()>0)
				description += ";";
			description += "*." + ext;
		}
		return description;
	}

}
