/*
 * Exposes the fixed value and the multi item property that a presentation reads its input from.
 */
package se.tortevio.eslconfig.configpojo;

import se.tortevio.serverapi.ec.EslMultiItemProperty;

/**
 * A presentation whose input is a fixed value or, when that is null, an item property.
 */
public interface MultiItemPropertyHardCodedPresentationData {

    String getHardValue();

    EslMultiItemProperty getMultiProp();
}
