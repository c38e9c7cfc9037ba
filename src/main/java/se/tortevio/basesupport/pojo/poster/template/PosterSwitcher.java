/*
 * A PosterTemplateBase subtype holding an ordered list of threshold rules, each naming another
 * template by id.
 */
package se.tortevio.basesupport.pojo.poster.template;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A template that shows one of other templates, chosen by its rules.
 */
@Getter
@Setter
public class PosterSwitcher extends PosterTemplateBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty mutable list, so the getter returns null only after a setter passes null.
	 */
	private List<PosterSwitcherRule> templateRules = new ArrayList<>();

	@Override
	public String getType() {
		return "posterSwitcher";
	}
}
