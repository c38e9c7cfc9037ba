/*
 * A Drawing for a printed overlay that fixes the scale at 1 and the resolution at 72 DPI, and
 * reports no palette.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Collections;
import java.util.List;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.eslconfig.configpojo.ESLFieldData;

/**
 * An overlay view drawn for a printed sticker: one pixel is one point, in full colour.
 */
public class OverlayDrawing extends Drawing {

	/**
	 * Equal to the points per inch, so getSizeInPoints returns the pixel size unchanged: 100
	 * pixels give 100*72/72 = 100 points.
	 */
	private static final int DPI = 72;

	public OverlayDrawing(Dimension size, ESLFieldData fd, EslFileService fileService) {
		super(size, 1, fd, fileService);
	}

	@Override
	public int getDPI() {
		return DPI;
	}

	/** A printer is not limited to a palette. */
	@Override
	public List<Color> getPalette() {
		return Collections.emptyList();
	}
}
