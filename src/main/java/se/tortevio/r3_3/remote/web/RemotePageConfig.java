/*
 * Serializable bean implementing PageConfiguration; Lombok generates getters and setters for its
 * seven fields and an all-arguments constructor in field order, with order a nullable Integer.
 */
package se.tortevio.r3_3.remote.web;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.commons.web.PageConfiguration;

/**
 * The copy of a page configuration field that is handed to clients.
 */
@Data
@AllArgsConstructor
public class RemotePageConfig implements PageConfiguration, Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String pageName;
    private Type type;
    private boolean visible;
    private boolean itemData;
    private boolean editable;
    private Integer order;
}
