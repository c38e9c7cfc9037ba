/*
 * Abstract base of the poster template subtypes that holds id, name and model id and makes each
 * subtype name its type.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * A poster template, stored as JSON with its model. The type ("posterDesign" or "posterSwitcher")
 * is written with the JSON and tells which subclass to read it back as.
 */
@Getter
@Setter
@JsonIgnoreProperties(value = { "type" }, allowGetters = true)
public abstract class PosterTemplateBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private int modelId;

	// Written to JSON through this getter but ignored when read, by the class annotation; the
	// subtypes return a constant.
	public abstract String getType();
}
