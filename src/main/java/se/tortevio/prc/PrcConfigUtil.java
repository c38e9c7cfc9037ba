/*
 * Builds a .prc package and saves the configuration that defines it. execute prepares a fresh work
 * folder by deleting any old one and extracting the skeleton archive into it, runs every section,
 * whose steps write SQL scripts and copy files into that folder, then zips the folder into
 * name.prc in the PRC base folder and deletes the work folder. save writes the XML produced by
 * getXmlTag to name.xml in the config folder. Sections keep the order they were given in, through
 * both constructors, getRemote and the XML.
 */
package se.tortevio.prc;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.r3_3.remote.prc.RemotePrcConfig;
import se.tortevio.r3_3.remote.prc.RemoteSection;
import se.tortevio.settings.Prcconfig;
import se.tortevio.settings.Section;

public class PrcConfigUtil extends PrcUtil {

    private static final Logger log = LogManager.getLogger(PrcConfigUtil.class);

    private String name;
    /**
     * getSectionList returns this same list, so changes made through it affect execution and
     * saving.
     */
    ArrayList<SectionUtil> sectionUtilList = new ArrayList<SectionUtil>();

    public PrcConfigUtil(Prcconfig prcconfig) {

        name = prcconfig.getName();
        List<Section> sectionList = prcconfig.getSection();
        for (Section section : sectionList) {
            SectionUtil sectionUtil = new SectionUtil(section);
            sectionUtilList.add(sectionUtil);
        }
    }

    public PrcConfigUtil(RemotePrcConfig rPrcconfig) {

        name = rPrcconfig.getName();
        List<RemoteSection> rSectionList = rPrcconfig.getSectionList();
        for (RemoteSection section : rSectionList) {
            SectionUtil sectionUtil = new SectionUtil(section);
            sectionUtilList.add(sectionUtil);
        }
    }

    public List<SectionUtil> getSectionList() {
        return sectionUtilList;
    }

    public String getName() {
        return name;
    }

    public RemotePrcConfig getRemote() {
        RemotePrcConfig remotePrcConfig = new RemotePrcConfig(name);
        for (SectionUtil sectionUtil : sectionUtilList) {
            remotePrcConfig.addSection(sectionUtil.getRemote());
        }
        return remotePrcConfig;
    }

    @Override
    public boolean execute() {
        try {
            boolean isSuccess = true;

            preProcess();
            for (SectionUtil sectionUtil : sectionUtilList) {
                // After the first failing section, && short-circuits and later sections are not
                // executed, while the result stays false.
                isSuccess = isSuccess && sectionUtil.execute();
            }
            // Runs even when a section failed, so the archive is built from whatever the work
            // folder holds at that point.
            postProcess();
            log.debug("D36525 : Prc file " + name + ".prc created");
            return isSuccess;
        } catch (IOException e) {
            log.error("E36532 : Error in creating PRC file " + name + ".prc", e);
            return false;
        }
    }

    private void postProcess() throws IOException {
        File prcSource = new File(getPrcWorkFolder());
        String prcFileName = getPrcBaseFolder() + getFileSep() + name + ".prc";
        // The archive path is checked before anything is written; a name containing .. that leaves
        // the base folder throws and execute returns false.
        if (!isInside(getPrcBaseFolder(), prcFileName)) {
            throw new IOException("PRC file " + name + ".prc is outside the PRC folder");
        }
        FileDirUtils.zipAll(prcSource.getAbsolutePath(), prcFileName);
        // If zipping throws, this delete is skipped and the work folder stays until the next
        // preProcess clears it.
        FileDirUtils.deleteDirectory(getPrcWorkFolder());
    }

    public void preProcess() throws IOException {

        File prcWork = new File(getPrcWorkFolder());
        // Removing an old work folder first means files left by a previous run never end up in the
        // new package.
        if (prcWork.exists()) {
            try {
                FileDirUtils.deleteDirectory(prcWork.getAbsolutePath());
            } catch (IOException e) {
                log.error("E36522 : error in prc preprocessing - while creating work directory ", e);
                // Rethrown after logging so execute returns false without running any section.
                throw e;
            }
        }

        try {
            prcWork.mkdir();
            // The skeleton archive from getPrcSkeletonPath is extracted into the newly created
            // work folder.
            FileDirUtils.extractZipFile(getPrcWorkFolder(), getPrcSkeletonPath());
        } catch (IOException e) {
            log.error("E36523 : error in prc preprocessing - while extracting zip file ", e);
            throw e;
        }
        log.debug("D36524 : Prepocessing completed for " + name);
    }

    @Override
    public String getXmlTag() {
        StringBuffer buf = new StringBuffer();
        // The root element carries the settings namespace; each section renders on its own lines,
        // and the closing tag has no trailing line separator.
        buf.append("<?xml version=\"1.0\"?>");
        buf.append(getLineSep());
        buf.append("<prcconfig ");
        buf.append(getXmlAttr("xmlns", "http://www.tortevio.se/settings"));
        buf.append(getXmlAttr("name", name));
        buf.append(">");

        buf.append(getLineSep());

        for (SectionUtil sectionUtil : sectionUtilList) {
            buf.append(sectionUtil.getXmlTag());
        }

        buf.append("</prcconfig>");
        return buf.toString();
    }

    public boolean save() {

        String fileName = getPrcConfigFolder() + getFileSep() + getName() + ".xml";
        String tempFileName = getPrcConfigFolder() + getFileSep() + getName() + "_temp.xml";

        String outputString = getXmlTag();

        try {
            // Both names are checked because a name containing .. could put either file outside
            // the config folder.
            if (!isInside(getPrcConfigFolder(), fileName) || !isInside(getPrcConfigFolder(), tempFileName)) {
                log.error("E36535 : PRC configuration " + name + ".xml is outside the config folder");
                return false;
            }
            File tempFile = new File(tempFileName);
            File file = new File(fileName);

            // The previous file is kept as name_temp.xml while the new one is written; a leftover
            // temp file from an earlier run is removed first.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            file.renameTo(tempFile);
            FileWriter fileWriter = new FileWriter(fileName);

            fileWriter.write(outputString);
            fileWriter.flush();
            fileWriter.close();

            // Reached only after a complete write; if writing throws, the temp copy of the
            // previous file remains and false is returned.
            tempFile.delete();
            log.debug("D36536 : Saved PRC config file " + name + ".xml successfully");
            return true;
        } catch (IOException e) {
            log.error("E36535 : Exception while saving the PRC configuration " + name + ".xml", e);
            return false;
        }
    }
    
    /**
     * Same file name that postProcess gives the archive.
     */
    public String getPrcName() {
        return name+".prc";
    }

    /**
     * The target must lie strictly below base; a path equal to base gives false.
     */
    private static boolean isInside(String base, String path) throws IOException {
        String basePath = new File(base).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(basePath + File.separator);
    }
}
