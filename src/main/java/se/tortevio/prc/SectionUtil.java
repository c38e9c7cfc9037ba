/*
 * Groups the table, alter-table and copy steps of one named section of a PRC configuration. Both
 * constructors fill the three lists from settings or remote objects, getRemote rebuilds a remote
 * section from them, getXmlTag nests each child's element inside a section element, and execute
 * runs tables first, then alter tables, then copies. The getters return the live lists, so changes
 * through them affect later execution and saving.
 */
package se.tortevio.prc;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.r3_3.remote.prc.RemoteAlterTable;
import se.tortevio.r3_3.remote.prc.RemoteCopy;
import se.tortevio.r3_3.remote.prc.RemoteSection;
import se.tortevio.r3_3.remote.prc.RemoteTable;
import se.tortevio.settings.Altertable;
import se.tortevio.settings.Copy;
import se.tortevio.settings.Section;
import se.tortevio.settings.Table;

public class SectionUtil extends PrcUtil {

    private String name;

    /**
     * Table steps, executed and rendered first.
     */
    private ArrayList<TableUtil> tableUtilList;
    /**
     * File copy steps, executed and rendered last.
     */
    private ArrayList<PrcCopyUtil> configFileUtilList;
    /**
     * Alter-table steps, executed and rendered between tables and copies.
     */
    private ArrayList<AlterTableUtil> alterTableUtilList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<TableUtil> getTableList() {
        return tableUtilList;
    }

    public ArrayList<PrcCopyUtil> getConfigFileList() {
        return configFileUtilList;
    }

    public ArrayList<AlterTableUtil> getAlterTableList() {
        return alterTableUtilList;
    }

    /**
     * Entries are wrapped in list order, so the order in the settings is the execution order.
     */
    public SectionUtil(Section section) {

        name = section.getName();
        tableUtilList = new ArrayList<TableUtil>();
        alterTableUtilList = new ArrayList<AlterTableUtil>();
        configFileUtilList = new ArrayList<PrcCopyUtil>();

        List<Table> tableList = section.getTable();
        for (Table table : tableList) {
            TableUtil tableUtil = new TableUtil(table);
            tableUtilList.add(tableUtil);
        }

        List<Altertable> alterTableList = section.getAltertable();
        for (Altertable alterTable : alterTableList) {
            AlterTableUtil alterTableUtil = new AlterTableUtil(alterTable);
            alterTableUtilList.add(alterTableUtil);
        }

        List<Copy> copyList = section.getCopy();
        for (Copy file : copyList) {
            PrcCopyUtil fileUtil = new PrcCopyUtil(file);
            configFileUtilList.add(fileUtil);
        }

    }

    public SectionUtil(RemoteSection remoteSection) {
        this.name = remoteSection.getName();
        tableUtilList = new ArrayList<TableUtil>();
        alterTableUtilList = new ArrayList<AlterTableUtil>();
        configFileUtilList = new ArrayList<PrcCopyUtil>();

        List<RemoteTable> remoteTableList = remoteSection.getTableList();
        for (RemoteTable remoteTable : remoteTableList) {
            TableUtil tableUtil = new TableUtil(remoteTable);
            tableUtilList.add(tableUtil);
        }

        List<RemoteAlterTable> remoteAlterTableList = remoteSection.getAlterTableList();
        for (RemoteAlterTable remoteAlterTable : remoteAlterTableList) {
            AlterTableUtil alterTableUtil = new AlterTableUtil(remoteAlterTable);
            alterTableUtilList.add(alterTableUtil);
        }

        List<RemoteCopy> remoteConfigFileList = remoteSection.getConfigFileList();
        for (RemoteCopy remoteFile : remoteConfigFileList) {
            PrcCopyUtil configFileUtil = new PrcCopyUtil(remoteFile);
            configFileUtilList.add(configFileUtil);
        }
    }

    /**
     * Rebuilds the remote form with each list's order preserved.
     */
    public RemoteSection getRemote() {

        RemoteSection section = new RemoteSection(name);

        for (TableUtil tableUtil : tableUtilList) {
            section.addTable(tableUtil.getRemote());
        }
        for (AlterTableUtil alterTableUtil : alterTableUtilList) {
            section.addAlterTable(alterTableUtil.getRemote());
        }
        for (PrcCopyUtil configFileUtil : configFileUtilList) {
            section.addFile(configFileUtil.getRemote());
        }

        return section;
    }

    // -----------------------------------------------------------------
    // Local Methods (Section - Create)
    // -----------------------------------------------------------------

    @Override
    public boolean execute() {
        boolean isSuccess = true;
        // && short-circuits, so after the first failure every later step is skipped; if a table
        // step fails, no alter-table or copy step runs and false is returned.
        for (PrcUtil tableUtil : tableUtilList) {
            isSuccess = isSuccess && tableUtil.execute();
        }
        for (AlterTableUtil alterTableUtil : alterTableUtilList) {
            isSuccess = isSuccess && alterTableUtil.execute();
        }

        for (PrcCopyUtil configFileUtil : configFileUtilList) {
            isSuccess = isSuccess && configFileUtil.execute();
        }
        return isSuccess;
    }

    @Override
    public String getXmlTag() {

        StringBuffer buf = new StringBuffer();

        // The section sits at indent level 1, its children render themselves at level 2, and
        // alter-table columns at level 3.
        buf.append(indent(1));
        buf.append("<section");
        buf.append(getXmlAttr("name", name));
        buf.append(">");
        buf.append(getLineSep());

        for (TableUtil tableUtil : tableUtilList) {
            buf.append(tableUtil.getXmlTag());
        }
        for (AlterTableUtil alterTableUtil : alterTableUtilList) {
            buf.append(alterTableUtil.getXmlTag());
        }
        for (PrcCopyUtil configFileUtil : configFileUtilList) {
            buf.append(configFileUtil.getXmlTag());
        }

        buf.append(indent(1));
        buf.append("</section>");
        buf.append(getLineSep());

        return buf.toString();
    }

}
