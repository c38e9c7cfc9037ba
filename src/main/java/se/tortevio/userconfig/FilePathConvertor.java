/*
 * Swaps backslashes for the platform's file separator, so "a\b" becomes "a/b" where that separator
 * is '/'.
 */
package se.tortevio.userconfig;

public class FilePathConvertor {
	
	public static String convertWindowsPathToNativePath(String windowsFilePath)
	{
		char nativeFileSeparator = System.getProperty("file.separator").charAt(0);
		String nativeFilePath = windowsFilePath;
		
		if(nativeFileSeparator != '\\')
		{
			nativeFilePath = windowsFilePath.replace('\\', nativeFileSeparator);
		}
		
		return nativeFilePath;
	}

}
