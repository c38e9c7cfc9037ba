/*
 * Serializable pair of a threshold and a template id, with Lombok accessors, equals, hashCode and
 * constructors.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A rule of a poster switcher: the template to show from the threshold on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PosterSwitcherRule implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so both fields can be null, as they are after the no-args constructor.
	 */
	private Integer threshold;
	private Integer templateId;
}
