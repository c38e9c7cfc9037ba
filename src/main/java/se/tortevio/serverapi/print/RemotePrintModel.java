/*
 * Holds the printer setup of a label model as plain fields, so that any PrintModelConfiguration
 * can be copied into an object that is Serializable.
 */
package se.tortevio.serverapi.print;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.commons.web.StickerSize;

/**
 * Serializable copy of a PrintModelConfiguration: which printer prints the stickers of a label
 * model, on which sticker size.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemotePrintModel implements PrintModelConfiguration, Serializable
{
	private static final long	serialVersionUID	= 1L;

	private boolean				defaultModel;
	private int					model;
	private String				printer;
	private StickerSize			stickerSize;

	/**
	 * Copies the four values through the Lombok all-arguments constructor. Its parameters follow
	 * the field order: defaultModel, model, printer, stickerSize. Reordering the fields would
	 * silently change which value goes where.
	 */
	public RemotePrintModel(PrintModelConfiguration printModelConfiguration)
	{
		this(printModelConfiguration.isDefaultModel(), printModelConfiguration.getModel(), printModelConfiguration.getPrinter(),
				printModelConfiguration.getStickerSize());
	}
}
