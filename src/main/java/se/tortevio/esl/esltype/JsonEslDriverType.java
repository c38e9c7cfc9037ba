/*
 * Holds the settings of one label driver type, filled through its setters and read through the
 * EslDriverType interface. The getters marked @JsonIgnore are derived or duplicate views, so
 * Jackson leaves them out of its output. Equality and the hash code depend only on the numeric
 * type, so two instances with the same type count as the same driver type. The colour palette
 * starts as black then white and is replaced as a whole by setColorPalette.
 */
package se.tortevio.esl.esltype;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.ESLProtocolId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.ESLFlashTimes;
import se.tortevio.esl.type.ESLScrollTimes;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.esl.type.Revision;
import se.tortevio.serverapi.enums.ESLOrientation;

public class JsonEslDriverType implements EslDriverType, Serializable {

	private static final long serialVersionUID = 1L;
	
	private String name;
	private String timeorderFileName;
	private String article;
	private int type;
	/**
	 * Also serves as the matrix screen size, through getDMScreenSize.
	 */
	private Dimension overlaySize;
	/**
	 * Feature to the set of label revisions that support it. A null map means no features at all
	 * (see hasFeature).
	 */
	private Map<EslFeature,EnumSet<Revision>> features;
	private int noOfPages;
	private EslDisplayType displayType;
	private ESLFlashTimes flashTimes;
	private ESLScrollTimes scrollTimes;
	private boolean freezer;
	private ESLProtocolId protocolId;
	private int rechargeTime;
	private int processingTime;
	private int screenRefreshTime;
	private int xResolution;
	private int yResolution;
	private boolean hideInClient;
	/**
	 * Default used when the orientation is never set.
	 */
	private ESLOrientation orientation = ESLOrientation.DEGREES_0;
	/**
	 * Starts empty rather than null; a setter call with null replaces it.
	 */
	private List<Integer> compatibleTypes = new ArrayList<>();
	private List<Color> colorPalette = new ArrayList<>();
	private EslBorderLayout borderLayout;
	private EslLedLayout ledLayout;
	
	/**
	 * Preloads the palette with black at index 0 and white at index 1. A later setColorPalette
	 * discards these two entries.
	 */
	public JsonEslDriverType(){
		Color blk = new Color(0,0,0);
		Color white = new Color(255, 255, 255);
		colorPalette.add(blk);
		colorPalette.add(white);
		
	}

	/**
	 * Returns the overlay size, but only when the display type is DM. Any other value, including a
	 * display type that was never set, throws IllegalArgumentException.
	 */
	@Override
	public @JsonIgnore Dimension getDMScreenSize() {		
		if(getDisplayType() != EslDisplayType.DM) throw new IllegalArgumentException("Internal error, trying to get DM screen size for non DM esl.");
		return getOverlaySize();
	}
	
	/**
	 * Uses the last page, counted from zero. For example, 4 pages gives page 3. With noOfPages
	 * left at 0 the result is -1.
	 */
	@Override
	public @JsonIgnore int getSecondaryPricePage() {
		return noOfPages - 1;
	}

	/**
	 * Returns the same value as getTimeorderFileName, under the interface's name.
	 */
	@Override
	public @JsonIgnore String getDeviceFileName() {
		return timeorderFileName;
	}

	@Override
	public @JsonIgnore ESLFlashTimes getValidFlashTimes() {
		return flashTimes;
	}

	@Override
	public @JsonIgnore ESLScrollTimes getValidScrollTimes() {
		return scrollTimes;
	}

	/**
	 * Gives 20 when the label has the DMPL feature for this barcode and 192 otherwise. It follows
	 * the hasFeature rules, so a null barcode checks only that the feature is listed.
	 */
	@Override
	public int getSupportedFrameLength(ValidESLBarcode barcode) {
		if(hasFeature(EslFeature.DMPL, barcode)){
			return 20;
		}
		return 192;
	}

	/**
	 * The feature must be a key in the map. A null barcode or a broadcast label then accepts it
	 * for every revision. Otherwise the barcode's revision must be in the feature's revision set.
	 * For example, a feature mapped to {A} matches a revision-A barcode but not a revision-B one.
	 */
	@Override
	public boolean hasFeature(EslFeature feature, ValidESLBarcode barcode) {	
		return features != null &&
				features.containsKey(feature) &&
				(barcode== null || barcode.isBroadcastESL() || features.get(feature).contains(barcode.getRevision()));	
	}


	/**
	 * Resolves the specification from the protocol id on every call; nothing is cached here.
	 */
	@Override
	public @JsonIgnore ProtocolSpecification getProtocol() {
		return ProtocolSpecification.resolve(getProtocolId());
	}
	
	/**
	 * Expects at least two entries: index 0 is the width and index 1 is the height.
	 */
	public void setResolution(int[] res){
		xResolution = res[0];
		yResolution = res[1];
	}

	/**
	 * Compares only getType, so name, features and every other field are ignored. canEqual lets a
	 * subclass refuse equality with this class, which keeps the check symmetric.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof JsonEslDriverType)) return false;
		JsonEslDriverType other = (JsonEslDriverType) o;
		if (!other.canEqual((Object) this)) return false;
		if (this.getType() != other.getType()) return false;
		return true;
	}

	protected boolean canEqual(Object other) {
		return other instanceof JsonEslDriverType;
	}

	/**
	 * Uses the same single field as equals, so equal objects share a hash. For example, type 7
	 * gives 1 * 59 + 7 = 66.
	 */
	@Override
	public int hashCode() {
		int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getType();
		return result;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setTimeorderFileName(String timeorderFileName) {
		this.timeorderFileName = timeorderFileName;
	}
		
	public String getTimeorderFileName() {
		return timeorderFileName;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	@Override
	public String getArticle() {
		return article;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	public void setOverlaySize(Dimension overlaySize) {
		this.overlaySize = overlaySize;
	}

	@Override
	public Dimension getOverlaySize() {
		return overlaySize;
	}

	@Override
	public Map<EslFeature, EnumSet<Revision>> getFeatures() {
		return features;
	}

	public void setFeatures(Map<EslFeature, EnumSet<Revision>> features) {
		this.features = features;
	}

	public void setNoOfPages(int noOfPages) {
		this.noOfPages = noOfPages;
	}

	@Override
	public int getNoOfPages() {
		return noOfPages;
	}

	public void setDisplayType(EslDisplayType displayType) {
		this.displayType = displayType;
	}

	@Override
	public EslDisplayType getDisplayType() {
		return displayType;
	}

	public void setFlashTimes(ESLFlashTimes flashTimes) {
		this.flashTimes = flashTimes;
	}

	public ESLFlashTimes getFlashTimes() {
		return flashTimes;
	}

	public void setScrollTimes(ESLScrollTimes scrollTimes) {
		this.scrollTimes = scrollTimes;
	}

	public ESLScrollTimes getScrollTimes() {
		return scrollTimes;
	}

	public void setFreezer(boolean freezer) {
		this.freezer = freezer;
	}

	@Override
	public boolean isFreezer() {
		return freezer;
	}

	public void setProtocolId(ESLProtocolId protocolId) {
		this.protocolId = protocolId;
	}

	@Override
	public ESLProtocolId getProtocolId() {
		return protocolId;
	}

	public void setRechargeTime(int rechargeTime) {
		this.rechargeTime = rechargeTime;
	}
	@Override
	public int getRechargeTime() {
		return rechargeTime;
	}

	public void setProcessingTime(int processingTime) {
		this.processingTime = processingTime;
	}

	@Override
	public int getProcessingTime() {
		return processingTime;
	}

	public void setScreenRefreshTime(int screenRefreshTime) {
		this.screenRefreshTime = screenRefreshTime;
	}

	@Override
	public int getScreenRefreshTime() {
		return screenRefreshTime;
	}

	public void setXResolution(int xResolution) {
		this.xResolution = xResolution;
	}

	@Override
	public int getXResolution() {
		return xResolution;
	}

	public void setYResolution(int yResolution) {
		this.yResolution = yResolution;
	}

	@Override
	public int getYResolution() {
		return yResolution;
	}

	public void setHideInClient(boolean hideInClient) {
		this.hideInClient = hideInClient;
	}

	@Override
	public boolean isHideInClient() {
		return hideInClient;
	}

	public void setOrientation(ESLOrientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public ESLOrientation getOrientation() {
		return orientation;
	}

	public void setCompatibleTypes(List<Integer> compatibleTypes) {
		this.compatibleTypes = compatibleTypes;
	}

	@Override
	public List<Integer> getCompatibleTypes() {
		return compatibleTypes;
	}

	public void setColorPalette(List<Color> colorPalette) {
		this.colorPalette = colorPalette;
	}

	@Override
	public List<Color> getColorPalette() {
		return colorPalette;
	}

	public void setBorderLayout(EslBorderLayout borderLayout) {
		this.borderLayout = borderLayout;
	}

	@Override
	public EslBorderLayout getBorderLayout() {
		return borderLayout;
	}

	public void setLedLayout(EslLedLayout ledLayout) {
		this.ledLayout = ledLayout;
	}

	@Override
	public EslLedLayout getLedLayout() {
		return ledLayout;
	}

}
