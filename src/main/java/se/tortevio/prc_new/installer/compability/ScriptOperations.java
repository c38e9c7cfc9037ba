/*
 * Runs every file in Scripts/Windows or Scripts/Linux under the server path, choosing the folder
 * by the "os.name" property. Each file is started through ShellCmd.execOneCmd, and return codes
 * are only logged. On Windows the server path is first rewritten into a short-name form. Hosts
 * that match neither prefix run nothing.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.ShellCmd;
import se.tortevio.basesupport.util.StdConsole;

public class ScriptOperations {

	private static final Logger log =LogManager.getLogger(ScriptOperations.class);

	public ScriptOperations() {

	}


	/**
	 * Runs the scripts that belong to the host OS.
	 * @param pricerServerPath The pricerServer path.
	 */
	public void scriptExecution ( String pricerServerPath) {

			String szOSName = System.getProperty("os.name");

			if (szOSName == null){
				log.debug("D36972 : Unknown host OS");
				szOSName="UNKNOWN";
			}

			// A null os.name becomes "UNKNOWN", which matches neither branch, as does any other OS
			// such as macOS.
			if (szOSName.startsWith("Win")) {
				pricerServerPath = getValidWindowsPath(pricerServerPath);
				File oAllScriptsFile = new File(pricerServerPath + File.separator+FilenameUtils.separatorsToSystem
						("Scripts" +File.separator+"Windows"));

				// Files run in the order File.list returns them, which is not sorted.
				String szFileList[] = oAllScriptsFile.list();
				if (szFileList != null) {
					for (String aFileList : szFileList) {
						// The full path is quoted so it stays a single command even when it
						// contains spaces.
						String szWindowsCommand[] = { "\""+oAllScriptsFile.toString()+ File.separator+aFileList+"\"" };
						int iReturn = ShellCmd.execOneCmd( szWindowsCommand, null, new StdConsole());
						log.info( "L45261 : Return value {} by {}", iReturn, Arrays.toString(szWindowsCommand));
					}
				}
			}

			if (szOSName.startsWith("Linux")) {
				File oAllScriptsFile = new File(pricerServerPath+File.separator+"Scripts" +File.separator+"Linux");

				log.info("L45250 : Scripts at {}",oAllScriptsFile.getAbsolutePath());

				String szFileList[] = oAllScriptsFile.list();

				if (szFileList != null) {
					for (String aFileList : szFileList) {

						// Scripts run through "sh", so they need no execute permission of their
						// own.
						String command[] = { "sh", oAllScriptsFile.getAbsolutePath()+File.separator+ aFileList };

						log.info("L45251 : Running script: {}", aFileList);


						int iReturn = ShellCmd.execOneCmd(command, null, new StdConsole() );

						if ( iReturn != 0) log.info("L45252 : Return value: {}", iReturn);
					}
				}
			}
	}


	/**
	 * Splits the path on backslashes. A part containing spaces whose space-free length exceeds 5
	 * becomes its first 6 space-free characters plus "~1". Example: "C:\Program Files\Server"
	 * becomes "C:\Progra~1\Server\". A short part such as "A B" is kept with its space. A
	 * backslash is always appended, and empty parts vanish because the tokenizer skips them.
	 */
	private String getValidWindowsPath(String pricerServerPath){
		StringBuilder sb=new StringBuilder();
		StringTokenizer stringTokenizer = new StringTokenizer(pricerServerPath,"\\");
		while(stringTokenizer.hasMoreTokens()){
			String nextToken = stringTokenizer.nextToken();

			if(nextToken.contains(" ")){
				if(nextToken.replaceAll(" ","").length()>5){
					nextToken = (nextToken.replaceAll(" ","")).substring(0, 6) + "~1";
				}
			}
			sb.append(nextToken).append("\\");
		}
		return sb.toString();
	}
}
