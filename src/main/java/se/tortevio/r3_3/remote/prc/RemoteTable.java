/*
 * Serializable bean with a Lombok all-arguments constructor that takes name, dropTable, data and
 * createTable in that order, the reverse of the flag order in prc_new's Table.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A table that a prc section handles: whether it drops the table, copies its data and creates it. (Used only by the se.tortevio.prc builder of an older version.)
 */
@Data
@AllArgsConstructor
public class RemoteTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean dropTable;
    private boolean data;
    private boolean createTable;
}
