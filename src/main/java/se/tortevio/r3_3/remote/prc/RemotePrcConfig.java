/*
 * Serializable bean of a name and an ordered section list. The constructor sets only the name, and
 * sections are then appended through addSection.
 */
package se.tortevio.r3_3.remote.prc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A prc configuration: its name and its sections. (Used only by the se.tortevio.prc builder of an older version.)
 */
@Data
public class RemotePrcConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private List<RemoteSection> sectionList = new ArrayList<>();

    public RemotePrcConfig(String name) {
        this.name = name;
    }

    public void addSection(RemoteSection section) {
        sectionList.add(section);
    }
}
