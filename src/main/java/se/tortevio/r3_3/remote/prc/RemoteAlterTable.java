/*
 * Serializable bean of a table name and a column list, with a Lombok constructor over both fields
 * and mutable getters and setters.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A table that a prc section alters, and the columns it adds. (Used only by the se.tortevio.prc builder of an older version.)
 */
@Data
@AllArgsConstructor
public class RemoteAlterTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tableName;
    private List<String> columnList;
}
