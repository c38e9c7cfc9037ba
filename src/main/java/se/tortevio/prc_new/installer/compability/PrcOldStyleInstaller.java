/*
 * Installs a PRC archive, read as a jar, into a server directory. It ensures the "Database
 * Scripts" and "Scripts" folders exist and extracts each entry through copyFile. It then compiles
 * layout files, runs the SQL scripts, runs the OS scripts and checks fonts, and finally deletes
 * both folders with their contents. copyFile strips a leading "Files/" from entry paths and routes
 * top-level info.txt entries into History, also parsing them into a ConfigurationInfo. The copy
 * streams and that parsed info live in instance fields shared across calls.
 */
package se.tortevio.prc_new.installer.compability;

import com.google.common.collect.Lists;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.serverapi.ec.ECEslFieldPresBase;
import se.tortevio.serverapi.ec.ECEslFieldPresGfxEntry;
import se.tortevio.serverapi.enums.FieldPresentationType;

/**
 * This class installs the PRC from old scheme.
 */
public class PrcOldStyleInstaller {

	private static final Logger log = LogManager.getLogger(PrcOldStyleInstaller.class);

	/**
	 * The stream fields are reassigned for every extracted entry, so one instance should not
	 * install two archives at once.
	 */
	private BufferedInputStream oBufferedInputStream;
	private BufferedOutputStream oBufferedOutputStream;
	/**
	 * Replaced each time a top-level info file is met, so the last such entry wins.
	 */
	private ConfigurationInfo oConfigurationInfo;


	/**
	 * Install the PRC from old scheme.
	 * @param prcFilePath The PRC file path.
	 * @param pricerServerPath The Pricerserver path.
	 * @param eslConfigurationService A ESL Configuration Service for verifying fonts.
	 * @return True if success, else false.
	 */
	public boolean startInstallUserConfiguration(String prcFilePath, String pricerServerPath, ESLConfigurationService eslConfigurationService) {

		File oDatabaseScriptsFolder = new File(pricerServerPath+File.separator+"Database Scripts");

		if (!oDatabaseScriptsFolder.exists()) {
			oDatabaseScriptsFolder.mkdirs();
		}

		File oScriptsFile = new File(pricerServerPath+File.separator+"Scripts");

		if (!oScriptsFile.exists()) {
			oScriptsFile.mkdirs();
		}

		DatabaseOperations oDatabaseOperation =new DatabaseOperations();
		LayoutAndDeviceFileOperations oLayoutAndDeviceFileOperations=new LayoutAndDeviceFileOperations();
		ScriptOperations oScriptOperations = new ScriptOperations();

		String oSName=System.getProperty("os.name");

		if (oSName == null) {
			log.debug("D36970 : Unknown host OS");
			oSName="UNKNOWN";
		}

		try {
			log.info("L45241 : Starting Configuration Installer ");
			log.info("L45242 : Starting the execution of the PRC: {}", prcFilePath);

			// Entries are processed in archive order. An IOException opening the archive ends the
			// method with false.
			JarFile jf = new JarFile(prcFilePath);
			Enumeration<JarEntry> enumeration = jf.entries();

			while (enumeration.hasMoreElements()) {
				copyFile(jf, enumeration.nextElement(), pricerServerPath);
			}

			// The steps run in this order on the files just extracted. The layout step resolves
			// "LayoutFiles" against the working directory, not against pricerServerPath.
			oLayoutAndDeviceFileOperations.addLayoutAndDeviceFile();

			oDatabaseOperation.executeDatabaseScripts(pricerServerPath);
			oScriptOperations.scriptExecution(pricerServerPath);
			warnForMissingFonts(eslConfigurationService);

			oDatabaseScriptsFolder = new File(pricerServerPath+File.separator+"Database Scripts");
			// deleteFolder empties the folder first, because File.delete only removes an empty
			// directory.
			deleteFolder(oDatabaseScriptsFolder);
			oDatabaseScriptsFolder.delete();

			deleteFolder(oScriptsFile);
			oScriptsFile.delete();

		} catch (IOException ex) {
			log.error("L45243 : InstallUserConfiguration {}",ex.getMessage());
			// Only IOException is caught here; other exception types from the steps reach the
			// caller.
			return false;
		}
		log.info("L45244 : Finished executing the PRC: {}", prcFilePath);
		return true;
	}


	/**
	 * Delete the folder.
	 * @param szBackUpPath path.
	 */
	private void deleteFolder(File szBackUpPath) {

		if(!szBackUpPath.exists()) return;
		String szFileList[] = szBackUpPath.list();

		if (szFileList != null) {
			for (String directoryName : szFileList) {
				File file1 = new File(szBackUpPath+File.separator+directoryName);
				if (file1.isDirectory()) {
					deleteFolder(file1);
					file1.delete();
				}
				else {
					file1.delete();
				}
			}
		}
		log.info("L45245 : Folder {} is deleted successfully", szBackUpPath);
	}


	/**
	 * Maps an entry to a target under the server path and copies it. "Files/Scripts/Linux/a.sh"
	 * goes to Scripts/Linux/a.sh. "Database Scripts/x.sql" keeps its path. A top-level
	 * "ProductInfo.txt" goes to History/ProductInfo.txt and is also parsed.
	 */
	private void copyFile(JarFile jf, JarEntry je, String pricerServerPath) {
		String FILES_NAME = "Files";
		String tempFilePath = null;

		try {
			boolean isDir = je.isDirectory();
			String filepath = je.toString();

			if (filepath.startsWith(FILES_NAME) || isDir) {
				if (!isDir) {
					tempFilePath = filepath.substring(FILES_NAME.length()+1);
				}
			} else if (!filepath.contains("\\") && !filepath.contains("/")
					&& filepath.toUpperCase().endsWith("info.txt".toUpperCase())) {
				File file = new File(FilenameUtils.separatorsToSystem(pricerServerPath + File.separator + "History"));

				if (!file.exists()) {
					file.mkdir();
				}
				tempFilePath = "History" + File.separator + filepath;
				oConfigurationInfo = new ConfigurationInfo(jf.getInputStream(je));
			} else {
				tempFilePath = filepath;
			}
			File fileToCopy = new File(pricerServerPath+File.separator+tempFilePath);

			// Skips directories, entries with no target path, manifest (.MF) files and axis.war.
			if (tempFilePath == null || tempFilePath.isEmpty() || isDir || je.getName().endsWith(".MF") || je.getName().endsWith("axis.war")) {
				return;
			}

			// Entries whose path resolves outside the server directory, for example through ".."
			// segments, are logged and not written.
			File baseDir = new File(pricerServerPath + File.separator).getCanonicalFile();
			if (!fileToCopy.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
				log.error("L45248 : Entry {} lies outside {}, skipped", je.getName(), baseDir);
				return;
			}

			File parent = fileToCopy.getParentFile();

			if (parent == null) {
				log.debug("D36971 : Internal error, unknown parent for file: {}", fileToCopy.getName());
				return;
			}
			else if (!parent.exists()) {
				log.info("L45246 : Creating folder {}", fileToCopy.getParentFile());
				parent.mkdirs();
			}
			oBufferedInputStream = new BufferedInputStream(jf.getInputStream(je));
			oBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileToCopy));

			int bytesRead;

			// Copies one byte at a time through the buffered streams.
			while ((bytesRead = oBufferedInputStream.read()) != -1) {
				oBufferedOutputStream.write(bytesRead);
			}
			oBufferedInputStream.close();
			oBufferedOutputStream.flush();
			oBufferedOutputStream.close();

			String oSName=System.getProperty("os.name");

			// On non-Windows hosts, every copied file gets mode 755: read and execute for all
			// users, write for the owner only.
			if (oSName != null && !oSName.startsWith("Win")) {
				// The chmod process is started but not waited on, and its exit code is not read.
				// When os.name is null, no chmod runs.
				Runtime.getRuntime().exec(new String[] {"chmod", "755", fileToCopy.getAbsolutePath()});
			}
		} catch (IOException ex) {
			// A failure is logged per entry and the caller moves on to the next entry.
			log.error("L45247 : Copy File method  for File {} {}", je, ex.getMessage());
		}
	}


	/**
	 * For each view, only the pres list of its first remote compound field is examined. Once any
	 * field in that list is of type Gfx, every Gfx entry in the list is checked. An entry whose
	 * NKEY equals 'FONTNAME' (quotes included) has its VALUE looked up among the installed font
	 * family names. The check repeats for each Gfx field, so a missing font may be logged more
	 * than once.
	 */
	private void warnForMissingFonts(ESLConfigurationService eslConfigurationService) {
		ArrayList<String> dbfontList = Lists.newArrayList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());

		ESLConfig eslConfig = eslConfigurationService.getFullConfig();

		for (ESLView eslView : eslConfig.getCiToESLView().values()) {
			List<ESLView.CompoundFieldData> remoteComponundFields = eslView.getAllRemoteCompoundFields();

			if (remoteComponundFields.size() > 0) {
				List<ECEslFieldPresBase> presBases = remoteComponundFields.get(0).getEntry().getPres();

				for (ECEslFieldPresBase prs : presBases) {
					ESLField eslField = eslConfig.getCiToESLField().get(prs.getFieldId());

					if (eslField.getType() == FieldPresentationType.Gfx) {
						List<ECEslFieldPresGfxEntry> gfxPres = new ArrayList<>();
						for (ECEslFieldPresBase base : presBases) {
							if (base instanceof ECEslFieldPresGfxEntry) {
								gfxPres.add((ECEslFieldPresGfxEntry)base);
							}
						}
						
						for (ECEslFieldPresGfxEntry pres : gfxPres) {
							Map<String,String> props = pres.getGfxData();

							if (props != null && props.get("NKEY") != null && props.get("NKEY").equals("'FONTNAME'")) {
								String font = props.get("VALUE");

								if (!dbfontList.contains(font)) {
									log.error("L45679 : The font '{}' is used but not available on your system", font);
								}
							}
						}
					}
				}
			}
		}
	}
}
