/*
 * Paints a view's graphic fields onto an AWT Graphics for a target whose subclasses give the DPI
 * and palette. paint takes the first register's field data and passes each field that has text and
 * whose page-0 presentation is a DrawShape to that shape, with the file service; getSizeInPoints
 * converts pixels through getDPI.
 */
package se.tortevio.esl.image.shapes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;

/**
 * The graphic fields of one generated view, painted in field order. Sizes and positions are in
 * the label's pixels; scale enlarges or shrinks the whole drawing.
 */
public abstract class Drawing {

	private final Dimension size;
	protected final double scale;
	protected final ESLFieldData fd;
	protected final EslFileService fileService;

	public Drawing(Dimension size, double scale, ESLFieldData fd, EslFileService fileService) {
		this.size = size;
		this.scale = scale;
		this.fd = fd;
		this.fileService = fileService;
	}

	public Dimension getSize() {
		return size;
	}

	/** Pixels per inch of the target. */
	public abstract int getDPI();

	/** The colours the target can show. */
	public abstract List<Color> getPalette();

	/** The size in points (1/72 inch), as a printed page needs it. */
	public Dimension getSizeInPoints() {
		Dimension pixels = getSize();
		// Multiplies before dividing, so only the final result is truncated: 200 pixels at 180 DPI
		// gives 200*72/180 = 80 points. A DPI of 0 throws ArithmeticException.
		return new Dimension(pixels.width * 72 / getDPI(), pixels.height * 72 / getDPI());
	}

	/**
	 * Paints the fields of the first register (the first scroll page) with their top-left corner
	 * at x, y. Fields without text, and presentations that are no shape, are skipped.
	 */
	public void paint(Graphics g, int x, int y) {
		Collection<Integer> registers = fd.getRegisters();
		if (registers.isEmpty()) {
			return;
		}
		Map<ESLField, ESLFieldData.EslFieldPresentationInfo> fields = fd.getFieldData(registers.iterator().next());
		if (fields == null) {
			return;
		}
		// Works on a copy so the translate and scale below never reach the caller's Graphics; the
		// finally disposes the copy even if a shape throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.translate(x, y);
			// Scaling after translating keeps x, y unscaled: at scale 2 a field at (10, 5) lands
			// at (x + 20, y + 10).
			g2.scale(scale, scale);
			for (Map.Entry<ESLField, ESLFieldData.EslFieldPresentationInfo> e : fields.entrySet()) {
				ESLFieldPresentation presentation = e.getKey().getPresentationWithScrollAdjustment(0);
				String text = e.getValue().getText();
				if (presentation instanceof DrawShape && text != null) {
					((DrawShape) presentation).draw(g2, text, e.getValue().getOverriddenFieldProperties(), fileService);
				}
			}
		} finally {
			g2.dispose();
		}
	}
}
