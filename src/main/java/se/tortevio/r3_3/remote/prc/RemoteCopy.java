/*
 * Serializable bean of one file path, with Lombok's all-arguments constructor, a getter, a setter
 * and value equality.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A file that a prc section copies, by its path under the installation folder. (Used only by the se.tortevio.prc builder of an older version.)
 */
@Data
@AllArgsConstructor
public class RemoteCopy implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filePath;
}
