package se.tortevio.printstickers;

import java.awt.Dimension;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.esl.image.PrintableDrawing;

/**
 * Class handles printer actions.
 */
public class GeneralPrinter {

    /** Log for this class. */
    private static final Logger log = LogManager.getLogger(GeneralPrinter.class);
    
    /** Printer Job to handle prints. */
    private PrinterJob pPrinterJob = null;
    
    /** The stickers book. */
    private Book stickersBook = null;

    /**
     * Instantiates a new general printer.
     *
     * @param printerName the printer name
     */
    public GeneralPrinter(String printerName)
    {
        open(printerName);
    }

    /**
     * Method to open printer job
     *
     * @param printerName the printer name
     */
    private void open(final String printerName) {
        PrintService printer = null;
        // Names are compared ignoring case, and the first match wins.
        PrintService[] services = PrinterJob.lookupPrintServices();
        for (PrintService ps : services) {
            log.debug("D90000 : found printer name: {}", ps.getName());

            if (ps.getName().equalsIgnoreCase(printerName)) {
                printer = ps;
                break;
            }
        }
        if (printer == null) {
            // An unknown printer name makes the constructor fail.
            throw new IllegalArgumentException("Printer could not be found! (" + (printerName) + ")");
        }
        pPrinterJob = PrinterJob.getPrinterJob();
        try {
            pPrinterJob.setPrintService(printer);
        } catch (PrinterException e) {
            // A failure here is only logged. The job then keeps the service it had from
            // getPrinterJob.
            log.error("E90002 : problem in creating printer job: ", e);
        }
    }

    /**
     * Method to add one new page to the book.
     *
     * @param pp the printable draw to add in the book
     */
    public void addToBook(PrintableDrawing pp) {
        
        // The page is sized to the drawing in points (1/72 inch) with no margins. For example, a
        // 144×72 drawing gives a 2×1 inch page.
        PageFormat pageformat = pPrinterJob.defaultPage();
        Paper paper = new Paper();
        Dimension size = pp.getDrawing().getSizeInPoints();
        paper.setSize(size.width, size.height);
        paper.setImageableArea(0.0D, 0.0D, size.width, size.height);
        pageformat.setPaper(paper);
        // The book is created on first use and cleared after each successful call to print().
        if (stickersBook == null) {
            stickersBook = new Book();
        }
        stickersBook.append(pp, pageformat);
    }

    /**
     * Method to print one page
     *
     * @param pp the printable drawing
     * @param copies the copies to be printed
     * @return true, if successful print, false otherwise
     */
    public boolean print(final PrintableDrawing pp, int copies) {
        try {
            final PageFormat pageformat = pPrinterJob.defaultPage();
            final Paper paper = new Paper();
            Dimension size = pp.getDrawing().getSizeInPoints();
            paper.setSize(size.width, size.height);
            paper.setImageableArea(0.0D, 0.0D, size.width, size.height);
            pageformat.setPaper(paper);
            final Book pBook = new Book();
            // Copy counts below 1 are raised to 1.
            if (copies < 1) {
                copies = 1;
            }

            pBook.append(pp, pageformat);
            // This replaces any book set on the shared job by earlier calls.
            pPrinterJob.setPageable(pBook);
            pPrinterJob.setCopies(copies);
            pPrinterJob.print();
            return true;
        } catch (final PrinterException e) {
            log.error("E90001 : found error in printing: ", e);
            return false;
        }
    }
    
    /**
     * Prints all stickers into one paper
     */
    public boolean print() {
        try {
            // If addToBook was never called, stickersBook is null and setPageable throws
            // NullPointerException.
            pPrinterJob.setPageable(stickersBook);
            pPrinterJob.setCopies(1);
            pPrinterJob.print();
            stickersBook = null;
            return true;
        } catch (PrinterException e) {
            log.error("E90023 : found error in printing: ", e);
            return false;
        }
    }
}
