/*
 * Edits the file and table lists of an unmarshalled Prcconfig in place, through the lists its
 * getters return, so every change shows in the object getPrcconfig returns. The add methods append
 * without checking for duplicates. The remove methods build a list of the entries to keep and copy
 * it back into the same list. The other methods pass through to the Esl, Item and name of the
 * wrapped config.
 */
package se.tortevio.prc_new;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.settings.prc.Esl;
import se.tortevio.settings.prc.Files;
import se.tortevio.settings.prc.Item;
import se.tortevio.settings.prc.Prcconfig;
import se.tortevio.settings.prc.Prcfile;
import se.tortevio.settings.prc.Tables;

/**
 * This class is a wrapper for the unmarshalled prcconfig.xml configuration file.
 */
public class ExtendedPrcConfig {

    private Prcconfig prcconfig;

    public ExtendedPrcConfig(Prcconfig prcconfig) {
        this.prcconfig = prcconfig;
    }

    public void addFile(Prcfile file) {
        Files files = prcconfig.getFiles();
        List<Prcfile> fileList = files.getPrcfile();
        fileList.add(file);
    }

    public void addFile(List<Prcfile> newFileList) {
        Files files = prcconfig.getFiles();
        List<Prcfile> fileList = files.getPrcfile();
        fileList.addAll(newFileList);
    }

    public void removeFile(Prcfile file) {
        Files files = prcconfig.getFiles();
        List<Prcfile> fileList = files.getPrcfile();
        // Clearing and refilling the original list, rather than replacing it, keeps Files holding
        // the same list instance.
        List<Prcfile> newFileList = new ArrayList<>();
        for (Prcfile nextfile : fileList) {
            // An entry is kept if its path differs or its getScript() value differs under !=;
            // every entry matching both is removed, so two entries with the same path and script
            // both go.
            if ((!nextfile.getPath().equals(file.getPath())) || (nextfile.getScript() != file.getScript())) {
                newFileList.add(nextfile);
            }
        }
        fileList.clear();
        fileList.addAll(newFileList);
    }

    public void removeFile(List<Prcfile> removeList) {
        for (Prcfile file : removeList) {
            removeFile(file);
        }
    }

    public void addTable(se.tortevio.settings.prc.Table table) {
        Tables tables = prcconfig.getTables();
        List<se.tortevio.settings.prc.Table> tableList = tables.getTable();
        tableList.add(table);
    }

    public void addTable(List<se.tortevio.settings.prc.Table> newTableList) {
        Tables tables = prcconfig.getTables();
        List<se.tortevio.settings.prc.Table> tableList = tables.getTable();
        tableList.addAll(newTableList);
    }

    public void removeTable(se.tortevio.settings.prc.Table table) {
        Tables tables = prcconfig.getTables();
        List<se.tortevio.settings.prc.Table> tableList = tables.getTable();
        List<se.tortevio.settings.prc.Table> newTableList = new ArrayList<>();
        for (se.tortevio.settings.prc.Table nextTable : tableList) {
            // Names are compared ignoring case, so removing items also removes ITEMS and Items.
            if (!nextTable.getName().equalsIgnoreCase(table.getName())) {
                newTableList.add(nextTable);
            }
        }
        tableList.clear();
        tableList.addAll(newTableList);
    }

    /**
     * Each table is removed in its own pass over the list.
     */
    public void removeTable(List<se.tortevio.settings.prc.Table> removeList) {
        for (se.tortevio.settings.prc.Table table : removeList) {
            removeTable(table);
        }
    }

    public void setEsl(Esl esl) {
        prcconfig.setEsl(esl);
    }

    public void setItem(Item item) {
        prcconfig.setItem(item);
    }

    public Prcconfig getPrcconfig() {
        return prcconfig;
    }

    public boolean isItemSelected() {
        return prcconfig.getItem().getSelected();
    }

    public boolean isEslData() {
        return prcconfig.getEsl().getData();
    }

    public boolean isItemData() {
        return prcconfig.getItem().getData();
    }

    /**
     * Returns the live list, so changes a caller makes to it change the configuration.
     */
    public List<Prcfile> getAllFiles() {
        return prcconfig.getFiles().getPrcfile();
    }

    public Esl getEsl() {
        return prcconfig.getEsl();
    }

    public String getName() {
        return prcconfig.getName();
    }
}
