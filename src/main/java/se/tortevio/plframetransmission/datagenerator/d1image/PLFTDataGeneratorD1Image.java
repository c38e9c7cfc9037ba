/*
 * Builds the D1 frame chain list for one label request and stores it in the request's D1 data.
 * execute gets a FrameGeneratorInfo from FrameGeneratorFactory, then takes the primary path for a
 * price view and the secondary path for any other view. The primary path adds, in this order: an
 * optional leading chain of display-control and load-2-byte frames, one chain per generated data
 * frame, an optional load-base-mode frame, an optional ending display control, one lock-page chain
 * per register, and an optional LED frame. The secondary path sends only the generated data
 * frames. Every frame has the request attached before it is added, and each chain is added with
 * the active protocol's mask.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorBase;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorD1Led;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceImpl;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Class used to generate data for all D1 requests.
 * It will use @FrameGeneratorFactory to determine the correct type of FrameGenerator to use based on the types of
 * things that are included in a request.
 */
public class PLFTDataGeneratorD1Image extends PLFTDataGeneratorBase {

		private final static Logger log = LogManager.getLogger(PLFTDataGeneratorD1Image.class);


		/**
		 * Fixed at construction. The view and field data choose the path in execute and the
		 * content of every frame built there.
		 */
		private final PricerLabel pricerLabel;
		private final ESLConfigurationServiceInternal configService;
		private final ESLView view;
		private final ESLFieldData fieldData;
		private final SystemParameterInternal systemParameter;

		public PLFTDataGeneratorD1Image(PLFTRequest plftRequest, PricerLabel pricerLabel,
										ESLConfigurationServiceInternal configService, ESLView view,
										ESLFieldData fieldData,
										SystemParameterInternal systemParameter){

				super (plftRequest);

				this.pricerLabel = pricerLabel;
				this.configService = configService;
				this.view = view;
				this.fieldData = fieldData;
				this.systemParameter = systemParameter;
		}


		@Override
		public void execute(BasestationTypes bsType) {
				// The guard skips the command-data lookup when debug logging is off.
				if (log.isDebugEnabled()){
						log.debug("L45416 : {} Last transmitted Price View id: {}", plftRequest.getBarcode(),
										plftRequest.getPlRequest()
														   .getCommandData(PLRequestTypeDataViewTransmissionHandling.class)
														   .getLastTransmittedPriceView());
				}


				// The returned info decides which optional frames the primary path adds: leading
				// and ending display control, the load-2-byte frame, the load-base-mode frame and
				// lock pages. It is derived from the view, the request type, the label and the
				// view-transmission command data.
				FrameGeneratorInfo fgi = FrameGeneratorFactory.getFrameGeneratorInfo(view,
																						plftRequest.getPlRequest().getRequestType(),
																						pricerLabel,
																						plftRequest.getPlRequest()
																								   .getCommandData(PLRequestTypeDataViewTransmissionHandling.class));

				if (log.isDebugEnabled()){
						log.debug("L45415 : {} FGI: {}", pricerLabel.getBarcode(), fgi, toString());
				}


				// Only a PRICE view takes the primary path. Both paths return the request, but the
				// value is dropped here because their effect is the frame chain list and flags
				// they set on the request data.
				if (view.getType() == ViewType.PRICE){

						getPrimaryTransmissionRequest(fieldData,fgi,view);
				}else{

						getSecondaryTransmissionRequest(fieldData,fgi,view);
				}

		}

		@Override
		public boolean haveDataToTransmitt() {

				// Always throws, so callers must drive this generator only through execute.
				throw new PricerRuntimeException("Internal error: Should never be called until this class is split in two parts.");
		}

		private PLFTRequest getPrimaryTransmissionRequest(ESLFieldData fieldData, FrameGeneratorInfo fgi,
				ESLView view) {

				boolean addedEndingDispCtrl;



				log.trace("L42592 : {} Protocol used for the Primary Transmission is: {}", pricerLabel.getBarcode(),
								plftRequest.getActiveProtocol().name());

				FrameGenerator dataFrameGenerator = FrameGeneratorFactory.create(fgi, pricerLabel, configService);

				FrameGenerator.FrameCollectionInfo fci = dataFrameGenerator.generateFramesCollection(view, plftRequest,
						fieldData,
						fgi);
				// True when the generator produced at least one frame. It gates the leading
				// frames, the data chains and one case of the ending display control.
				boolean addedRequests = fci.getFrameCollection().size() > 0;


				// temporary embryo
				List<Frame> leadingFCL = new ArrayList<>();



				// Feedback is requested only when no load-2-byte frame follows. For example, with
				// the leading LD2 byte enabled, useFeedback is false.
				if (addedRequests && fgi.isUseLeadingDispCtrl()){
						// static NON SCROLLING image = NOT_LAST.
						Frame frame = getDSP_CTRframe(false,false,!fgi.isUseLeadingLD2Byte());

						addSingleFrameToFrameChainEmbryo(leadingFCL,frame);
						log.trace("L42593 : {} Display Control Added", pricerLabel.getBarcode());
				}

				// Goes into the same leading list after the display control, so both travel in one
				// chain.
				if (addedRequests && fgi.isUseLeadingLD2Byte()){

						Frame frame = getLD2byte();

						addSingleFrameToFrameChainEmbryo(leadingFCL,frame);
						log.trace("L42594 : {} Ld2Byte Added", pricerLabel.getBarcode());
				}

				FrameChainList fcl = new FrameChainList();

				// The leading frames are added as a single chain, while each later frame gets a
				// chain of its own. An empty leading list adds nothing.
				if (!leadingFCL.isEmpty()){
						fcl.add(leadingFCL,plftRequest.getActiveProtocol().getProtocolMask());
				}

				if (addedRequests){
						fci.getFrameCollection().forEach(frame -> addSingleFrameAsFrameChainToFrameChainList(fcl,frame,plftRequest));
				}


				// Depends only on the info, not on whether data frames were produced.
				if (fgi.isUseEndingLDBMode()){

						// Will add a single FrameChain that will contain:
						// 1 FrameLDBMode
						addLDBframe(fcl, fieldData, view);
				}

				addedEndingDispCtrl = false;
				// There are two cases. Either data frames exist and the info asks for an ending
				// display control, or no price frame was produced but flash changes are pending,
				// so a flash change alone still sends a display control.
				if ((addedRequests && fgi.isUseEndingDispCtrl()) || (!fci.isAddedPriceFrame() && fgi.isHasFlashChangesToHandle())){

						addedEndingDispCtrl = true;
						addEndingDispCtrl(fcl,view);
				}

			// One load-2-byte chain per lock-page register, added whether or not data frames
			// exist.
			fgi.getLockPages().forEach(register -> {
			    addLockPage(register.byteValue(),fcl,view);
            });

			/* Flash LED transmission support for view driven LED flashing
			 */
			ValidationData data = new ValidationData(plftRequest.getBarcode(),
					EnumSet.of(ValidationOperations.FEATURES),
					EnumSet.of(EslFeature.FLASHING_LED));
			boolean flashLedAdded = false;

			// All three must hold: the label passes validation of the FLASHING_LED feature, the
			// view is a price view, and the field data asks either to flash or to force the LED
			// off.
			if (PricerLabelValidationServiceImpl.getSingleton().validate(data).isValidated() && view.isPriceView() // Flash LED only in the price view.
                    && (fieldData.isFlashLed() || fieldData.isForceLedOffTransmission())) {


				PLRequestTypeDataLED plRequestTypeDataLED;
				// Flashing takes precedence. The off request is built only when isFlashLed is
				// false and force-off is set.
				if (fieldData.isFlashLed()) {
					boolean strongLed = systemParameter.getBoolean(SystemParameters.STRONG_LED);
					// The same 1800 value goes to the request data as a short and to the stats job
					// as a long.
					plRequestTypeDataLED = new PLRequestTypeDataLED((short) 1800,
																	strongLed,
																	FlashLedStatsJob.createOn(plftRequest.getBarcode(),
																													 FlashLedStatsJob.LedMode.getMode(strongLed),
																													 1800L));
				} else {
					plRequestTypeDataLED = new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(pricerLabel.getBarcode()));
				}
				// Set on the label request before the LED frame is built from the same data
				// object.
				plftRequest.getPlRequest().setCommandData(plRequestTypeDataLED);
				addSingleFrameAsFrameChainToFrameChainList(fcl,
																									 PLFTDataGeneratorD1Led.getFlashLedFrame(plftRequest,
																																													 pricerLabel.getAccessCodeForTransmission(),
																																													 plRequestTypeDataLED), plftRequest);
				flashLedAdded = true;
			}

			// Only set the frame chain list when there is something to transmit
			if ( flashLedAdded || addedRequests || fgi.isUseEndingLDBMode() || (fgi.isUseEndingDispCtrl() && addedEndingDispCtrl) || (!fci.isAddedPriceFrame() && fgi.isHasFlashChangesToHandle() )){

					((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(fcl);
			}

			((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFalseAckAdjustable(plftRequest.getActiveProtocol());


			// The false-ack setting is applied on every primary request, even when no frame chain
			// list was stored above. Lock-page chains are not among the conditions for storing the
			// list.
			return plftRequest;
		}



		private PLFTRequest getSecondaryTransmissionRequest(ESLFieldData fieldData, FrameGeneratorInfo fgi,
				ESLView view) {


				// A non-price view with no registers is an error, not an empty transmission.
				if (fieldData.getRegisters().isEmpty()){
						log.debug("L44671 : {} No registers to transmit.", pricerLabel.getBarcode());
						throw new PricerRuntimeException("No registers to transmit.");
				}

				log.trace("L42590 : {} Protocol used for the Transmission is: {}", pricerLabel.getBarcode(), plftRequest.getActiveProtocol().name());

				FrameGenerator dataFrameGenerator = FrameGeneratorFactory.create(fgi, pricerLabel, configService);
				FrameGenerator.FrameCollectionInfo fci = dataFrameGenerator.generateFramesCollection(view,plftRequest,fieldData,fgi);

				FrameChainList fcl = new FrameChainList();

				// The list is stored only when the generator returned frames. Otherwise no list is
				// set, though the false-ack setting below still is.
				if (fci.getFrameCollection().size() > 0){
						fci.getFrameCollection().forEach(frame -> addSingleFrameAsFrameChainToFrameChainList(fcl,frame,plftRequest));

					   ((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(fcl);
			    }

			   ((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFalseAckAdjustable(plftRequest.getActiveProtocol());

				return plftRequest;

		}

		/**
		 * Collects frames that will later be added together as one chain.
		 */
		private void addSingleFrameToFrameChainEmbryo(List<Frame> fce, Frame frame){

				frame.setPlftRequest(plftRequest);

				fce.add(frame);
		}

		/**
		 * Load-2-byte frame for the label's PL id, using the active protocol code, the label's
		 * access code and the value 96.
		 */
		private Frame getLD2byte() {
				return new Frame(
												PLFrameSpecification.createLoad2ByteFrame(plftRequest.getBarcode().getPLId(),
																														  plftRequest.getActiveProtocol().getProtocolCode(),
																														  pricerLabel.getAccessCodeForTransmission(),
																														  (short)96),
												FrameType.LD2BYTE_FRAME);
		}


	/**
	 * General load-2-byte frame built from the value 96, the given register and 4. It is placed in
	 * its own chain and also returned.
	 */
	private Frame addLockPage(byte register,
							  FrameChainList pPFlist,
							  ESLView view) {

		Frame ld2Frame =  new Frame(PLFrameSpecification.createGeneralLoad2ByteFrame(pricerLabel.getBarcode().getPLId(),
				plftRequest.getActiveProtocol().getProtocolCode(),
				pricerLabel.getAccessCodeForTransmission(),
				(short) 96,
				register,
				(byte) 4), FrameType.LD2BYTE_FRAME);
		ld2Frame.setPlftRequest(plftRequest);
		ArrayList<Frame> ldbList = new ArrayList<>();
		ldbList.add(ld2Frame);
		pPFlist.add(ldbList, plftRequest.getActiveProtocol().getProtocolMask());

		log.debug("L65152 : {} LDBMode Added. BaseMode: {} ScrollMode: ",
				pricerLabel.getBarcode(),
				view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
				view.hasScroll());

		return ld2Frame;
	}

		/**
		 * Wraps one frame in a one-element chain, so each such frame is transmitted as a separate
		 * chain.
		 */
		private void addSingleFrameAsFrameChainToFrameChainList(FrameChainList fcl, Frame frame,PLFTRequest plftRequest) {


				frame.setPlftRequest(plftRequest);

				ArrayList<Frame> frames = new ArrayList<>(1);
				frames.add(frame);

				fcl.add(frames, plftRequest.getActiveProtocol().getProtocolMask());
		}


		/**
		 * Builds a display-control frame for this label with the given flash, scroll and feedback
		 * flags, and attaches the request to it.
		 */
		private  Frame getDSP_CTRframe(boolean hasFlash, boolean hasScroll, boolean useFeedback) {

			log.trace("L42597 : {} Disp_Ctrl added", pricerLabel.getBarcode());


			Frame frame =  new Frame(PLFrameSpecification.createDisplayControlFrame(pricerLabel.getBarcode().getPLId(),
																						plftRequest.getActiveProtocol().getProtocolCode(),
																						pricerLabel.getAccessCodeForTransmission(),
																						hasFlash,
																						hasScroll,
																						useFeedback),
																						FrameType.DISP_CTRL_FRAME);

			frame.setPlftRequest(plftRequest);

			log.trace("L42596 : {} DSP_CTR added in primary frame generation",pricerLabel.getBarcode());
			return frame;
		}



		/**
		 * Will add a single FrameChain that will contain:
		 * 1 FrameLDBMode
		 */
		private void addLDBframe(FrameChainList fcl,ESLFieldData fieldData,ESLView view){
				// The first data byte carries the flash mode. The length byte packs the view's
				// config register and its scroll flag.
				byte[] abyData = generateDataForPLFTLoadBaseModeRequest(fieldData.getFlashMode().getMode());
				byte byLength = (byte) generateLengthForPLFTLoadBaseModeRequest(
																				view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
																				view.hasScroll()
																			   );
				Frame ldbmodeFrame = new Frame(
																	   PLFrameSpecification.createLoadBaseModeFrame(plftRequest.getActiveProtocol().getProtocolCode(),
																														pricerLabel.getAccessCodeForTransmission(),
																														pricerLabel.getBarcode().getPLId(),
																														abyData,
																														byLength),
																	   FrameType.LDBMODE_FRAME);
				addSingleFrameAsFrameChainToFrameChainList(fcl,ldbmodeFrame,plftRequest);

				log.trace("L42598 : {} LDBMode Added. BaseMode: {} ScrollMode: {} ",
								pricerLabel.getBarcode(),
								view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
								view.hasScroll()
							 );
		}

		private void addEndingDispCtrl(FrameChainList fcl,  ESLView view){

				addSingleFrameAsFrameChainToFrameChainList(fcl,
								getDSP_CTRframe( view.hasFlash() && !(plftRequest.getPlRequest().getDriver().isFreezer() ),
												 view.hasScroll(),
												 true),
								plftRequest);
				log.trace("L65136 : {} Ending DispCtrl Added. BaseMode: {} ScrollMode: {}",
						pricerLabel.getBarcode(),
						view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE),
						view.hasScroll()
				);

		}


		/**
		 * The first byte holds flashInfo shifted left by one, OR'd with a start page of 0; the
		 * second byte is 0. For example, flashInfo 3 gives {6, 0}. The cast keeps only the low 8
		 * bits.
		 */
		private byte[] generateDataForPLFTLoadBaseModeRequest(byte flashInfo) {
				byte[] data = new byte[2];

				// generate the data
				int temp = (flashInfo << 1); // will set flash register field
				byte startPageForPushButton = 0;

				temp = temp | startPageForPushButton;
				data[0] = (byte) (temp);
				data[1] = 0;

				return data;
		}


		/**
		 * The register id occupies bit 3 and up. Scrolling sets smc to 2, which after the shift
		 * sets bit 2. For example, register 5 with scroll gives 40 | 4 = 44, and without scroll
		 * gives 40. The caller casts the result to a byte.
		 */
		private int generateLengthForPLFTLoadBaseModeRequest(
				byte baseModeRegisterId,
				boolean viewHasScroll
		) {


				byte smc = 0;

				// generate the length.
				if (viewHasScroll) { smc = 2; }

				int byLength = (baseModeRegisterId << 3);
				int byStaticOrScrolling = (smc << 1);
				byLength |= byStaticOrScrolling;
				return byLength;
		}

}
