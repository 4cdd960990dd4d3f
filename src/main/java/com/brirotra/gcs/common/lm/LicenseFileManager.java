/*
 * Finds license files by walking up from the working directory to the first ancestor whose name is
 * in getProductDirNames. It takes that ancestor's parent as the install directory and looks in the
 * getRelativeLicenseDir subdirectory beneath it. getLicenseFile matches a file name
 * case-insensitively there and otherwise falls back to a path relative to the working directory.
 * getLicenseFiles lists the files ending in LIC_EXTENSION. Subclasses can change the names and
 * locations by overriding the protected getters.
 */
package com.brirotra.gcs.common.lm;

import java.io.File;
import java.io.FileFilter;

public class LicenseFileManager {
	public static final String LIC_DIR_RELATIVE_PATH = "common"
			+ File.separator + "conf" + File.separator + "gcs-tools";
	public static final String LIC_EXTENSION = ".license";
	private static String [] productDirNames = new String[]{"IntegrationServer", "MWS", "Designer"};
	private String relativeFallbackLicenseFilePath;
	private File currentDir;

	public LicenseFileManager(String relativeFallbackLicenseFilePath) {
		this.relativeFallbackLicenseFilePath = relativeFallbackLicenseFilePath;
	}
	protected String[] getProductDirNames(){
		return productDirNames;
	}
	public File getLicenseFile(final String fileName){
		File [] arr = getLicenseFileDir().listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().equalsIgnoreCase(fileName);
			}
		});
		// listFiles returns null when the directory is missing or unreadable, and this case also
		// takes the fallback path.
		if(arr != null && arr.length > 0)
			return arr[0];
		return new File(getCurrentDir().getAbsolutePath()+File.separator+relativeFallbackLicenseFilePath);
	}
	public File [] getLicenseFiles(){
		return  getLicenseFileDir().listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				// Unlike the name match in getLicenseFile, this suffix match is case-sensitive,
				// and the result is null when the directory cannot be listed.
				return pathname.getName().endsWith(LIC_EXTENSION);
			}
		});
	}
	protected File getCurrentDir(){
		if(currentDir == null){
			// The dummy file need not exist; resolving it against the working directory makes its
			// parent the working directory. The result is cached.
			File tmp = new File("tmp.location");
			currentDir = tmp.getAbsoluteFile().getParentFile();
		}
		return currentDir;
	}
	protected String getRelativeLicenseDir(){
		return LIC_DIR_RELATIVE_PATH;
	}
	public File getLicenseFileDir() {
		File installDir = identifyWMInstallDir(getCurrentDir());
		return new File(installDir.getAbsolutePath()
					+ File.separator + getRelativeLicenseDir());
	}
	protected File identifyWMInstallDir(File tmp){
		// Reaching the filesystem root gives a null parent, which ends the search with this
		// exception.
		if(tmp == null)
			throw new RuntimeException("webMethods installation directory could not be found");
		if(arrayContains(getProductDirNames(),tmp.getName()))//identify possible product directories
			return tmp.getParentFile();//return install directory
		// For a working directory .../A/P/bin where P is in the list, bin is checked first, then P
		// matches and .../A is returned.
		return identifyWMInstallDir(tmp.getParentFile());
	}
	private boolean arrayContains(Object [] array, Object entry){
		if(array != null && array.length>0 && entry != null){
			for(Object arrayMember : array)
				if(arrayMember.equals(entry))
					return true;
		}
		return false;
	}

	public static File getLicenseFile(String fileName, String relativeFallbackLicenseFilePath){
		return new LicenseFileManager(relativeFallbackLicenseFilePath).getLicenseFile(fileName);
	}
}
