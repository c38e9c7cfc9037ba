/*
 * Link row between a model and one of its views, with the IPF the link applies to; the all-args
 * constructor sets all three fields together.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A view of a label model, for one IPF (null for all IPFs) (table ECMODEL_ECVIEW).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ECEslModelEslViewEntry implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private ConfigId				modelId;
	private ConfigId				viewId;
	private String				ipfName;
}
