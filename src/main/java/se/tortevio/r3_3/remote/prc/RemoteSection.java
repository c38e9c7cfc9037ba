/*
 * Serializable bean of a name and three lists. The lists start empty and grow through addTable,
 * addAlterTable and addFile, which append in order without checking for duplicates.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A section of a prc configuration: its tables, altered tables and files. (Used only by the se.tortevio.prc builder of an older version.)
 */
@Data
public class RemoteSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<RemoteTable> tableList = new ArrayList<>();
    private List<RemoteAlterTable> alterTableList = new ArrayList<>();
    private List<RemoteCopy> configFileList = new ArrayList<>();

    public RemoteSection(String name) {
        this.name = name;
    }

    public void addTable(RemoteTable table) {
        tableList.add(table);
    }

    public void addAlterTable(RemoteAlterTable alterTable) {
        alterTableList.add(alterTable);
    }

    public void addFile(RemoteCopy file) {
        configFileList.add(file);
    }
}
