/*
 * Decides which label register a DM view uses, for callers that go through ESLView.RegisterSource.
 * The constructor fixes one PriceRegister policy and forces ALWAYS_ZERO when the label lacks page
 * switching or preloading. getESLRegister answers INFO and OFF views directly. For other views it
 * applies the policy, asking DMPLDBManager for the active or inactive register at most once per
 * instance and caching the answer.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.enums.ViewType;

public class DMRegistrySource implements ESLView.RegisterSource {
	public enum PriceRegister {
    	/**
    	 * Use the currently active register.
    	 */
    	USE_CURRENT_PRICE,
    	/**
    	 * Use registers that are not active, this means a preload version
    	 * but of not of the normal view type.
    	 */
    	USE_PRELOAD_REGISTER,
    	/**
    	 * Always use zero on any internal view (not user or info)
    	 */
    	ALWAYS_ZERO
    }

	private final PriceRegister priceRegisterType;
	private final ValidESLBarcode barcode;


	/**
	 * Filled on first use by getESLRegister and reused after that; null means not yet fetched.
	 */
	private Integer currrent = null;
	private Integer preload = null;
	private final ESLConfigurationServiceInternal configService;
	private final PricerLabel pricerlabel;
	private final EslDriverType driverType;

	public DMRegistrySource(PriceRegister priceRegister, PricerLabel pricerlabel, ESLConfigurationServiceInternal configService) {
		barcode = pricerlabel.getBarcode();
		this.configService = configService;
		this.pricerlabel = pricerlabel;
		driverType = pricerlabel.getDeviceCapabilities().getDriverType();
		PriceRegister priceRegisterType2 = priceRegister;

		if (priceRegisterType2 != PriceRegister.ALWAYS_ZERO) {
			// fall back to zero when the label cannot switch pages or preload
			ESLType eslType = configService.getType(driverType.getType());
			if(!pricerlabel.isPageSwitchingSupported() || !eslType.isSupportsPreloading(pricerlabel.getBarcode())){
				priceRegisterType2 = PriceRegister.ALWAYS_ZERO;
			}
		}
		priceRegisterType = priceRegisterType2;
	}


	@Override
	public boolean useUserSpecified() {
		return false;
	}

	@Override
	public byte getESLRegister(ESLView view) {
		// INFO views use their configured register and OFF views use register 0, whatever the
		// policy.
		if(view.getType() == ViewType.INFO){
			return view.getConfigRegister().byteValue();
		}else if(view.getType() == ViewType.OFF){
			return 0;
		}

		if(this.priceRegisterType == PriceRegister.ALWAYS_ZERO){
			return 0;
		}else if(this.priceRegisterType == PriceRegister.USE_CURRENT_PRICE){
			if(this.currrent == null){
				this.currrent = DMPLDBManager.getSingleton().getActiveRegisterForPL(barcode, configService.getType(driverType.getType()), pricerlabel.getDeviceCapabilities());
			}
			return currrent.byteValue();
		}else if(this.priceRegisterType == PriceRegister.USE_PRELOAD_REGISTER){
			if(this.preload == null){
				this.preload = DMPLDBManager.getSingleton().getInActiveRegisterForPL(barcode, configService.getType(driverType.getType()), pricerlabel.getDeviceCapabilities());
			}
			return preload.byteValue();
		}

		// Reached only if the policy is none of the three values.
		throw new PricerRuntimeException("Internal error, and eslview type was ignored: " + view.getType());
	}

}
