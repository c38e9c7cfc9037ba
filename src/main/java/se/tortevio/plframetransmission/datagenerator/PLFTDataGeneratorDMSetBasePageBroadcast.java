/*
 * Builds one broadcast frame chain that either sets the base page or briefly shows a page on
 * labels whose driver supports preload. execute first collects the distinct secondary price pages
 * of every configured ESL type that has the PRELOAD feature. For each page it picks a key code and
 * appends wake-up frames, each followed by a command frame, to a single chain. The chain is then
 * loaded into the request's data under the active protocol mask, replacing its frame chain list.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.dm.PreloadKeyCodeNotAvailableException;
import se.tortevio.pricerlabel.dm.PreloadKeyCodes;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

public class PLFTDataGeneratorDMSetBasePageBroadcast extends PLFTDataGeneratorBase {
	private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMSetBasePageBroadcast.class);
	private final short accessCodeForTransmission;
	/**
	 * Selects the frame kind. True sends Set Base Page frames. False sends pairs of temporary
	 * show-view frames.
	 */
	private final boolean useSetBasePage;
	private final DeviceCapabilityReaderInternal deviceCapabilityReader;
	private final ESLConfigurationServiceInternal eslConfigService;
	/**
	 * When true, the system key code replaces the timestamp lookup and the page-0 set base page
	 * frame is flagged always-update. In set-base-page mode only one page-0 frame is then
	 * generated.
	 */
	private final boolean updateMode;

	public PLFTDataGeneratorDMSetBasePageBroadcast(PLFTRequest plftRequest, boolean useSetBasePage, short accessCodeForTransmission, DeviceCapabilityReaderInternal deviceCapabilityReader, ESLConfigurationServiceInternal eslConfigService, boolean updateMode) {
		super(plftRequest);
		this.accessCodeForTransmission = accessCodeForTransmission;
		this.useSetBasePage = useSetBasePage;
		this.deviceCapabilityReader = deviceCapabilityReader;
		this.eslConfigService = eslConfigService;
		this.updateMode = updateMode;
	}
	
	@Override
	public void execute(BasestationTypes bsType) {
		HashMap<ArrayList<Frame>, Integer> frameChainDelayTime = new HashMap<ArrayList<Frame>, Integer>();
		ArrayList<Frame> frameChain = new ArrayList<Frame>();
		// A set, so a page shared by several types yields one frame group. Its iteration order,
		// and so the order of groups in the chain, is unspecified.
		Collection<Integer> numPages = new HashSet<>(); 
		for (Integer type : getInstalledTypes()) {
			EslDriverType driverType = deviceCapabilityReader.getDeviceCapabilities(type).getDriverType();
			if (driverType.hasFeature(EslFeature.PRELOAD, null))
				numPages.add(driverType.getSecondaryPricePage());
		}

		// The request's valid-from time. Outside update mode it selects the key code together with
		// the page.
		String timestamp = plftRequest.getPlRequest().getValidFrom();
		for (Integer pageNo : numPages) {
			// Stays 0 when the lookup throws, so the chain is still built, with key code 0.
			int preloadKeyCode = 0;
			if (!updateMode) {
				try {
					preloadKeyCode = PricerApplicationContextHolder.getBean(PreloadKeyCodes.class).getKeyCode(timestamp, pageNo);
				} catch (PreloadKeyCodeNotAvailableException e) {
					log.warn("L43659 : Key code not available for set base page - transmitting with key code 0", e);
				}
			} else {
				// The system key code does not depend on the page, so every page gets the same
				// code.
				preloadKeyCode = PLDBManager.getSingletonX().getSystemKeyCode();
			}
			Frame microProcessorWakeupFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
			if (!useSetBasePage) {
				// Addresses every label through the broadcast barcode's PL id and shows pageNo. A
				// second show-view frame for page 0 follows.
				byte[] showViewFrame = DMPLFrameSpecification.getSingleton().createTempShowViewDMFrame(ValidESLBarcode.getBroadcastBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), (short) preloadKeyCode, (short) -1, pageNo.byteValue(), false, false);
				Frame frame = new Frame(showViewFrame);
				frame.setPlftRequest(plftRequest);
				frameChain.add(microProcessorWakeupFrame);
				frameChain.add(frame);
	
				// A new wake-up frame precedes the page 0 show-view frame, so each command frame
				// has its own.
				microProcessorWakeupFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
				
				showViewFrame = DMPLFrameSpecification.getSingleton().createTempShowViewDMFrame(ValidESLBarcode.getBroadcastBarcode().getPLId(), plftRequest.getActiveProtocol().getProtocolCode(), (short) preloadKeyCode, (short) -1, (byte) 0, false, false);
				frame = new Frame(showViewFrame);
				frame.setPlftRequest(plftRequest);
				frameChain.add(microProcessorWakeupFrame);
				frameChain.add(frame);
				log.debug("A44682 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}", plftRequest.getBarcode(), preloadKeyCode, Integer.toHexString(preloadKeyCode), 0, timestamp);
			} else {
				frameChain.add(microProcessorWakeupFrame);
				// All eight registers, 0 to 7, are passed as used.
				byte[] usedRegisters = { 0, 1, 2, 3, 4, 5, 6, 7 };
				Set<Byte> regs = new HashSet<>();
				Collections.addAll(regs, ArrayUtils.toObject(usedRegisters));
				// First sets base page 0 with the key code. In update mode this frame is flagged
				// always-update.
				frameChain.add(PLFTDataGeneratorDMUtil.getSetBasePageFrame(accessCodeForTransmission, 0, preloadKeyCode, updateMode, regs, plftRequest));
				log.debug("A44681 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}", plftRequest.getBarcode(), preloadKeyCode, Integer.toHexString(preloadKeyCode), 0, timestamp);
				if (updateMode) {
					// In update mode the page-0 frame is identical for every page, since the key
					// code and page are fixed. One frame suffices, and the per-page frame below is
					// skipped as well.
					break;
				}
				frameChain.add(FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest));
				// Then sets the preload page itself, never flagged always-update. Pages {2,3} with
				// codes k2 and k3 give wake, SBP(0,k2), wake, SBP(2,k2), wake, SBP(0,k3), wake,
				// SBP(3,k3), with the page order unspecified.
				frameChain.add(PLFTDataGeneratorDMUtil.getSetBasePageFrame(accessCodeForTransmission, pageNo, preloadKeyCode, false, regs, plftRequest));
				log.debug("A44679 : {} Generated SBP Broadcast command with keycode {}/0x{} for page {} for timestamp {}", plftRequest.getBarcode(), preloadKeyCode, Integer.toHexString(preloadKeyCode), pageNo, timestamp);
			}
		}
		frameChainDelayTime.put(frameChain, 0);
		FrameChainList sbpBroadCastframeChain = new FrameChainList();
		// If no configured type supports preload, the chain is empty and is still passed on.
		PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest), sbpBroadCastframeChain, frameChain, plftRequest.getActiveProtocol().getProtocolMask());
		plftRequest.getData(null).setFrameChainList(sbpBroadCastframeChain);
		log.debug("L43676 : {} Set Base Page Transmission Request Generated", plftRequest.getBarcode());
	}

	/**
	 * Ids of all configured ESL types. The set drops duplicates.
	 */
	private Collection<Integer> getInstalledTypes() {
		Collection<Integer> types = new HashSet<>();
		for (ESLType t : eslConfigService.getAllTypes())
			types.add(t.getEslTypeId());
		return types;
	}

	@Override
	public boolean haveDataToTransmitt() {
		// Always true, even when no page qualifies and the chain is empty.
		return true;
	}

}
