/*
 * Immutable value; Lombok adds getters, equals, hashCode and toString, but no setters as every
 * field is final.
 */
package se.tortevio.plframetransmission.request;

import java.beans.ConstructorProperties;

import lombok.Data;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ViewType;

/**
 * The view a transmission shows and the register it is written to.
 */
@Data
public class ViewInfo {
    private final ConfigId viewId;
    private final int register;
    private final ViewType type;

    /**
     * Lets bean tools such as JSON mappers bind properties to constructor arguments by name.
     */
    @ConstructorProperties({"viewId", "register", "type"})
    public ViewInfo(ConfigId viewId, int register, ViewType type) {
        this.viewId = viewId;
        this.register = register;
        this.type = type;
    }
}
