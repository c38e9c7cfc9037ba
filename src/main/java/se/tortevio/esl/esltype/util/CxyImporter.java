/*
 * Converts a text coordinate file and a reference image into a segment image driver and writes it
 * as formatted XML. run() first reads every "define" line. COORD lines add points to numbered
 * segments. BACKGND and AREA lines add background target colours, and AREA lines also record a
 * rectangle. Only after all lines are read does each segment get a target colour, from the first
 * AREA rectangle holding its first point, so every AREA line must be known before any assignment.
 * The first segment matched to an area with no on-colour sets that colour, sampled from the image
 * at the segment's first point.
 */
package se.tortevio.esl.esltype.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.configuration.Segment;
import se.tortevio.configuration.SegmentImageDriver;
import se.tortevio.configuration.SegmentPoint;
import se.tortevio.configuration.TargetColor;

public class CxyImporter {

	private static final Logger log = LogManager.getLogger(CxyImporter.class);

	/**
	 * Source is the coordinate text, target is the XML output, and image is the picture used to
	 * sample colours.
	 */
	private File source = null;
	private File target = null;
	private File image = null;
	
	private SegmentImageDriver esltype = new SegmentImageDriver();

	/**
	 * Filled only by AREA lines, in file order; setBackground tries them in this order.
	 */
	List<AdditionalBackground> backgrounds = new ArrayList<>();

	public CxyImporter(File source, File target, File image) {
		this.source = source;
		this.target = target;
		this.image = image;		
	}

	public void run() throws IOException{		
		String[] parts = null;
		try {
			for (String line : FileUtils.readLines(source)) {
				// Lines that do not start with "define" are ignored. A malformed number throws
				// NumberFormatException, which is not caught here.
				if (line.startsWith("define")){
					parts = StringUtils.split(line);
					// Form: define COORD field _ x y; the fourth token is skipped. Several COORD
					// lines with the same field add points to one segment.
					if(parts[1].equals("COORD")){
						int field = Integer.parseInt(parts[2]);

						// A segment is created only here, together with its first point. Every
						// segment therefore has at least one point, which setBackground relies on.
						Segment segment = getSegment(field);
						if(segment == null){
							segment = new Segment();
							segment.setNumber(field);
							esltype.getSegment().add(segment);
						}
						SegmentPoint point = new SegmentPoint();
						point.setX(Integer.parseInt(parts[4]));
						point.setY(Integer.parseInt(parts[5]));
						segment.getPoint().add(point);
					}
					else if(parts[1].equals("BACKGND")){
						int x = Integer.parseInt(parts[2]);
						int y = Integer.parseInt(parts[3]);
						SegmentPoint p = new SegmentPoint();
						p.setX(x);
						p.setY(y);
						TargetColor tc = new TargetColor();
						tc.setPoint(p);

						// The number is the list size before adding, so backgrounds are numbered
						// 0, 1, 2 in order. AREA entries share this same numbering.
						tc.setNumber(esltype.getBackground().size());
						esltype.getBackground().add(tc);  
					}else if(parts[1].equals("AREA")){
						// Token order is num, x1, x2, y1, y2, px, py. Both x values come before
						// both y values.
						int num = Integer.parseInt(parts[2]);
						int ax = Integer.parseInt(parts[3]);
						int ax2 = Integer.parseInt(parts[4]);
						int ay = Integer.parseInt(parts[5]);
						int ay2 = Integer.parseInt(parts[6]);
						// For example, x1=10 and x2=30 give a width of 20. The rectangle's max x
						// is then 30, so the right edge counts as inside.
						int width = ax2 - ax;
						int height = ay2 - ay;
						int px = Integer.parseInt(parts[7]);
						int py = Integer.parseInt(parts[8]);
						SegmentPoint p = new SegmentPoint();
						p.setX(px);
						p.setY(py);
						SegmentPoint start = new SegmentPoint();
						start.setX(ax);
						start.setY(ay);
						SegmentPoint end = new SegmentPoint();
						end.setX(ax2);
						end.setY(ay2);

						TargetColor tc = new TargetColor();
						tc.setPoint(p);
						tc.setAreaStart(start);
						tc.setAreaEnd(end);

						tc.setNumber(esltype.getBackground().size());

						backgrounds.add(new AdditionalBackground(tc, new Rectangle(ax, ay, width, height), num));
						esltype.getBackground().add(tc);
					}
				}
			}
		} catch (IOException ex) {
			// readLines reads the whole file before the loop. A read failure therefore leaves no
			// segments, so it is passed on and no driver is written.
			log.error("E65023 : parseFile failed", ex);
			throw ex;
		}
		// set background segments
		for (Segment segment : esltype.getSegment()) {
			// Runs after parsing, when the backgrounds list is complete.
			setBackground(segment);
		}
		
		try {
			JAXBContext jxb = JAXBContext.newInstance("se.tortevio.configuration");		
			Marshaller marshaller = jxb.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(esltype, target);
		} catch (JAXBException e) {
			// A marshalling failure is only printed, and run() still returns normally.
			System.err.println("E37039 : Problem to persist response to stream " + e.getMessage());
		}

	}

	/**
	 * Linear search by segment number; returns null when the number is not yet known.
	 */
	private Segment getSegment(int number){ 
		for(Segment s : esltype.getSegment()) if(number == s.getNumber().intValue()) return s;
		return null;
	}
	
	/**
	 * A segment inside an area gets that area's AREA number as its target colour. A segment in no
	 * area gets 0. The image is read again on each match until the area has an on-colour.
	 */
	private void setBackground(Segment segment) throws IOException {
		SegmentPoint point = segment.getPoint().get(0);
		for (AdditionalBackground aBackgr : backgrounds) {
			if (EslDriverUtil.contains(point, aBackgr.area)) {
				segment.setTargetColor(aBackgr.num);
				if (aBackgr.tc.getOnColor() == null ||
						aBackgr.tc.getOnColor().isEmpty()) {
					BufferedImage img = getEslOrigImage(image);
					SegmentPoint p = segment.getPoint().get(0); // take any point from segment
					aBackgr.tc.setOnColor(
							"#" + Integer.toHexString(img.getRGB(p.getX(), p.getY())).substring(2).toUpperCase());
				}
				return;
			}
		}		
		segment.setTargetColor(0);
	}

	private static BufferedImage getEslOrigImage(File file) throws IOException {
		return ImageIO.read(file);
	}

	class AdditionalBackground {
		private TargetColor tc;
		private Rectangle area;
		private int num;
		public AdditionalBackground(TargetColor tc, Rectangle area, int num) {
			this.tc = tc;
			this.area = area;
			this.num= num;
		}
	}
}
