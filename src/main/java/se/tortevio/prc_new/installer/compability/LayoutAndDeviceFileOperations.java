/*
 * Compiles the Java sources found in LayoutFiles/src/se/pricer/layout and adds the resulting
 * classes to lib/layout.jar. The paths resolve against the process working directory. It builds a
 * list of shell commands using the javac and jar tools under PRICER_JAVA_HOME and runs them
 * through ShellCmd.execCommands. Success or failure is only logged.
 */
package se.tortevio.prc_new.installer.compability;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.ShellCmd;
import se.tortevio.basesupport.util.StdConsole;

public class LayoutAndDeviceFileOperations {

	private static final Logger log =LogManager.getLogger(LayoutAndDeviceFileOperations.class);


	public void addLayoutAndDeviceFile() {

		String szFileSeparator = File.separator;
		String szPathSeparator = File.pathSeparator;
		// The suffix test is case-sensitive, so ".JAVA" files are not compiled.
		FilenameFilter oFilenameFilter = ((dir, name) -> name.endsWith(".java"));

		File oWorkDir = new File(".");
		// If PRICER_JAVA_HOME is unset, getenv returns null and the path begins with the text
		// "null".
		String szJavaC = System.getenv("PRICER_JAVA_HOME")+File.separator+"bin"+File.separator+"javac";
		String szJar = System.getenv("PRICER_JAVA_HOME")+File.separator+"bin"+File.separator+"jar";

		new File ("DeviceFiles");

		File oLayoutFileSrcFolder =new File ("LayoutFiles" + szFileSeparator + "src" + szFileSeparator + "se" + szFileSeparator + "pricer" + szFileSeparator + "layout" + szFileSeparator);
		// Compilation is attempted only when the folder holds at least one .java file.
		if (oLayoutFileSrcFolder.exists() && oLayoutFileSrcFolder.listFiles(oFilenameFilter).length > 0) {
			log.info("L45237 : Start addition of layout files...");
			List<String> oList = new ArrayList<String>();

			// The later commands are written as if run from inside LayoutFiles, which is why the
			// jars are reached through "..". The classpath is the current folder plus
			// ../R3Server.jar, ../lib/trove.jar and ../lib/layout.jar. The classes are written
			// under LayoutFiles/se/pricer/layout.
			oList.add("cd LayoutFiles");
			oList.add("\""+szJavaC+"\" -nowarn -classpath ." +szPathSeparator+".."+szFileSeparator+"R3Server.jar" +szPathSeparator+
					".."+szFileSeparator+"lib"+szFileSeparator+"trove.jar"+szPathSeparator+".."+szFileSeparator+"lib"+
					szFileSeparator+"layout.jar -d . src"+szFileSeparator+"se"+szFileSeparator+"pricer"+szFileSeparator+
					"layout"+szFileSeparator+"*.java");
			// "-uf" updates the existing layout.jar with the compiled classes rather than creating
			// a new archive.
			oList.add("\""+szJar+"\" -uf .."+szFileSeparator+"lib"+szFileSeparator+"layout.jar se"+szFileSeparator+"pricer"+
					szFileSeparator+"layout"+szFileSeparator+"*.class");

			// A zero result is treated as success and anything else as an error. No exception
			// reaches the caller.
			int iResult = ShellCmd.execCommands(oList, oWorkDir, new StdConsole());
			if (iResult == 0) log.info("L45238 : Successful compilation of layout files");
			else log.error("L45239 : Error on compilation of layout files!");

		}
	}
}
