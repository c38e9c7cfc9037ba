/*
 * Prints a drawing as a single page. It paints the drawing on a copy of the printer graphics,
 * shifted to the imageable area and scaled from drawing pixels to points.
 */
package se.tortevio.esl.image;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

import se.tortevio.esl.image.shapes.Drawing;

/**
 * A drawing as a printer page: the drawing fills the page from its imageable corner.
 */
public class PrintableDrawing implements Printable {

	private final Drawing drawing;

	public PrintableDrawing(Drawing drawing) {
		this.drawing = drawing;
	}

	public Drawing getDrawing() {
		return drawing;
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) {
		// Working on a copy keeps the translate and scale off the graphics the print system passed
		// in. The finally block disposes the copy even if painting throws.
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
			// Printer space has 72 points per inch. For example, a 200 DPI drawing scales by 0.36,
			// so 200 pixels print as 72 points, one inch.
			double pointsPerPixel = 72.0 / drawing.getDPI();
			g.scale(pointsPerPixel, pointsPerPixel);
			drawing.paint(g, 0, 0);
		} finally {
			g.dispose();
		}
		return PAGE_EXISTS;
	}
}
