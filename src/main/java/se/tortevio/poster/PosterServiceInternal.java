/*
 * Extends PosterService with start, a listing of all templates, and a save that returns the stored
 * PosterTemplateBase.
 */
package se.tortevio.poster;

import java.util.Collection;

import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;

public interface PosterServiceInternal extends PosterService {

	void start();

	Collection<PosterTemplateBase> getAllPosterTemplates();

	PosterTemplateBase savePosterTemplate(PosterTemplateBase posterTemplate, boolean prc);
}
