/*
 * Asserts with JUnit that two ESLConfig objects hold the same products, walking down from products
 * to models, views, fields, presentations, conversions and rules, and to the label types linked to
 * each product. The first difference throws an AssertionError, so the walk stops there. Models,
 * views, fields and linked types are paired by id after their counts are checked. Presentations,
 * conversions, arguments and rules are paired by position, so their order must match as well. All
 * methods are static and keep no state.
 */
package se.tortevio;

import java.awt.Color;

import org.junit.Assert;

import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLRule;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;

public class VerifyESLModel {

	/**
	 * Products are looked up in the new config by the old product's id; with equal sizes and every
	 * old id found, each old product has a counterpart.
	 */
	public static void verifyConfig(ESLConfig oldConfig, ESLConfig newConfig) {
		Assert.assertEquals(oldConfig.getCiToESLProduct().size(), newConfig.getCiToESLProduct().size());
		for(ESLProduct eslProduct : oldConfig.getCiToESLProduct().values()) {
			ESLProduct newEslProduct = newConfig.getCiToESLProduct().get(eslProduct.getId());
			Assert.assertNotNull(newEslProduct);
			verifyProduct(eslProduct, newEslProduct);
		}
	}

	private static void verifyProduct(ESLProduct eslProduct,
			ESLProduct newEslProduct) {
		Assert.assertEquals(eslProduct.getName(), newEslProduct.getName());
		// Equal counts plus the id lookups below decide the match: old model ids 1 and 2 pass
		// against new ids 2 and 1, but fail against 1 and 1, because id 2 is then not found.
		Assert.assertEquals(eslProduct.getAllModels().size(), newEslProduct.getAllModels().size());
		Assert.assertEquals(eslProduct.getConnectedEslTypes().size(), newEslProduct.getConnectedEslTypes().size());
		
		for(ESLModel eslModel : eslProduct.getAllModels()) {
			ESLModel newEslModel = null;
			// The inner loop does not break, so if several new models share the id, the last one
			// found is the one compared.
			for(ESLModel tmp : newEslProduct.getAllModels()) {
				if(tmp.getId().getId() == eslModel.getId().getId()) {
					newEslModel = tmp;
				}
			}
			Assert.assertNotNull(newEslModel);
			verifyModel(eslModel,newEslModel);
		}
		
		// Linked label types are paired by id in the same way as models.
		for(ESLType eslType : eslProduct.getConnectedEslTypes()) {
			ESLType newEslType = null;
			for(ESLType tmp : newEslProduct.getConnectedEslTypes()) {
				if(tmp.getId().getId() == eslType.getId().getId()) {
					newEslType = tmp;
				}
			}
			Assert.assertNotNull(newEslType);
			verifyEslType(eslType, newEslType);
		}
	}

	private static void verifyEslType(ESLType eslType, ESLType newEslType) {
		Assert.assertEquals(eslType.getSupportsPreloading(), newEslType.getSupportsPreloading());
		Assert.assertEquals(eslType.getEslTypeId(), newEslType.getEslTypeId());
		// The Color map is checked by size first, then by the value stored under each key of the
		// old map.
		Assert.assertEquals(eslType.getColorESLRepresentationColor().size(), newEslType.getColorESLRepresentationColor().size());
		for(Color color : eslType.getColorESLRepresentationColor().keySet()) {
			Assert.assertEquals(eslType.getColorESLRepresentationColor().get(color), newEslType.getColorESLRepresentationColor().get(color));
		}
		// This map's sizes are not compared; each key of the old map must give an equal value in
		// the new map.
		for(Integer colorInt : eslType.getColorESLRepresentationInteger().keySet()) {
			Assert.assertEquals(eslType.getColorESLRepresentationInteger().get(colorInt), newEslType.getColorESLRepresentationInteger().get(colorInt));
		}
	}
	
	/**
	 * Compares the driver's scalar properties one by one: article, device file name, name, page
	 * count, timings, secondary price page, type number and resolution.
	 */
	private static void verifyEslDriverType(EslDriverType driverType, EslDriverType newDriverType) {											
		Assert.assertEquals(driverType.getArticle(), newDriverType.getArticle());
		Assert.assertEquals(driverType.getDeviceFileName(), newDriverType.getDeviceFileName());
		Assert.assertEquals(driverType.getName(), newDriverType.getName());
		Assert.assertEquals(driverType.getNoOfPages(), newDriverType.getNoOfPages());
		Assert.assertEquals(driverType.getRechargeTime(), newDriverType.getRechargeTime());
		Assert.assertEquals(driverType.getProcessingTime(), newDriverType.getProcessingTime());
		Assert.assertEquals(driverType.getScreenRefreshTime(), newDriverType.getScreenRefreshTime());
		Assert.assertEquals(driverType.getSecondaryPricePage(), newDriverType.getSecondaryPricePage());
		Assert.assertEquals(driverType.getType(), newDriverType.getType());
		Assert.assertEquals(driverType.getXResolution(), newDriverType.getXResolution());
		Assert.assertEquals(driverType.getYResolution(), newDriverType.getYResolution());
	}

	private static void verifyModel(ESLModel eslModel, ESLModel newEslModel) {
		Assert.assertEquals(eslModel.getFlashOffTime(), newEslModel.getFlashOffTime());
		Assert.assertEquals(eslModel.getFlashOnTime(), newEslModel.getFlashOnTime());
		Assert.assertEquals(eslModel.getSplitLineWidth(), newEslModel.getSplitLineWidth());
		Assert.assertEquals((eslModel.isDisabled()), newEslModel.isDisabled());
		Assert.assertEquals(eslModel.getVerticalSplits(), newEslModel.getVerticalSplits());
		Assert.assertEquals(eslModel.getHorizontalSplits(), newEslModel.getHorizontalSplits());
		Assert.assertEquals(eslModel.getItemPositions(), newEslModel.getItemPositions());
		Assert.assertEquals((eslModel.isDefault()), newEslModel.isDefault());
		Assert.assertEquals(eslModel.getName(), newEslModel.getName());
		Assert.assertEquals(eslModel.getScrollTime(), newEslModel.getScrollTime());
		// Orientation is compared by its rotation value rather than by the objects themselves.
		Assert.assertEquals(eslModel.getOrientation().getRotation(), newEslModel.getOrientation().getRotation());
		Assert.assertEquals(eslModel.getAllViews().size(), newEslModel.getAllViews().size());
		for(ESLView eslView : eslModel.getAllViews()) {
			ESLView newEslView = null;
			for(ESLView tmp : newEslModel.getAllViews()) {
				if(eslView.getId().getId() == tmp.getId().getId()) {
					newEslView = tmp;
				}
			}
			Assert.assertNotNull(newEslView);
			verifyView(eslView,newEslView);
		}
	}

	private static void verifyView(ESLView eslView, ESLView newEslView) {
		Assert.assertEquals(eslView.getName(), newEslView.getName());
		// The view type is compared by its value rather than by object.
		Assert.assertEquals(eslView.getType().getValue(), newEslView.getType().getValue());
		Assert.assertEquals(eslView.getConfigRegister(), newEslView.getConfigRegister());
		Assert.assertEquals(eslView.isInverted(), newEslView.isInverted());
		Assert.assertEquals(eslView.getFields().size(), newEslView.getFields().size());
		for(ESLField eslField : eslView.getFields()) {
			ESLField newEslField = null;
			for(ESLField tmp : newEslView.getFields()) {
				if(eslField.getId().getId() == tmp.getId().getId()) {
					newEslField = tmp;
				}
			}
			Assert.assertNotNull(newEslField);
			verifyField(eslField,newEslField);
		}
	}
	
	private static void verifyField(ESLField eslField, ESLField newEslField) {
		// Field types are compared by their database representation.
		Assert.assertEquals(eslField.getType().getDbRep(), newEslField.getType().getDbRep());
		Assert.assertEquals(eslField.getServerSideZorder(), newEslField.getServerSideZorder());
		Assert.assertEquals(eslField.getLinkOrder(), newEslField.getLinkOrder());
		Assert.assertEquals(eslField.getPresentations().size(), newEslField.getPresentations().size());
		
		// Presentations are paired by index, so presentation 0 of the old field is checked against
		// presentation 0 of the new one. The same presentations in another order fail.
		for(int i=0; i < eslField.getPresentations().size(); i++) {
			ESLFieldPresentation eslFieldPresentation = eslField.getPresentation(i);
			ESLFieldPresentation newEslFieldPresentation = newEslField.getPresentation(i);
			verifyFieldPresentation(eslFieldPresentation, newEslFieldPresentation);
		}
	}

	private static void verifyFieldPresentation(ESLFieldPresentation eslFieldPresentation,
			ESLFieldPresentation newEslFieldPresentation) {
		// Rule counts and aggregation modes are checked first, aggregation by database
		// representation. The three lists are then walked by index.
		Assert.assertEquals(eslFieldPresentation.getNumRulesConvResult(), newEslFieldPresentation.getNumRulesConvResult());
		Assert.assertEquals(eslFieldPresentation.getNumRulesItemData(), newEslFieldPresentation.getNumRulesItemData());
		Assert.assertEquals(eslFieldPresentation.getRuleAggregationConvResult().getDbRep(), newEslFieldPresentation.getRuleAggregationConvResult().getDbRep());
		Assert.assertEquals(eslFieldPresentation.getRuleAggregationItemData().getDbRep(), newEslFieldPresentation.getRuleAggregationItemData().getDbRep());
		Assert.assertEquals(eslFieldPresentation.getConversions().size(), newEslFieldPresentation.getConversions().size());
		Assert.assertEquals(eslFieldPresentation.getRulesConvResult().size(), newEslFieldPresentation.getRulesConvResult().size());
		Assert.assertEquals(eslFieldPresentation.getRulesItemData().size(), newEslFieldPresentation.getRulesItemData().size());
		
		for(int i = 0; i < eslFieldPresentation.getConversions().size(); i++) {
			ESLConversion eslConversion = eslFieldPresentation.getConversion(i);
			ESLConversion newEslConversion = newEslFieldPresentation.getConversion(i);
			verifyEslConversion(eslConversion, newEslConversion);
		}
		
		// Item-data rules and conversion-result rules are separate lists, and each is compared
		// only with the list of the same kind.
		for(int i = 0; i < eslFieldPresentation.getRulesItemData().size(); i++) {
			ESLRule eslRule = eslFieldPresentation.getRuleItemData(i);
			ESLRule newEslRule = newEslFieldPresentation.getRuleItemData(i);
			verifyEslRule(eslRule, newEslRule);
		}
		
		for(int i = 0; i < eslFieldPresentation.getRulesConvResult().size(); i++) {
			ESLRule eslRule = eslFieldPresentation.getRuleConvResult(i);
			ESLRule newEslRule = newEslFieldPresentation.getRuleConvResult(i);
			verifyEslRule(eslRule, newEslRule);
		}
				
	}

	private static void verifyEslRule(ESLRule eslRule, ESLRule newEslRule) {
		Assert.assertEquals(eslRule.getClazz(), newEslRule.getClazz());
		Assert.assertEquals(eslRule.getArgument(), newEslRule.getArgument());
		// A non-null multiProp must compare equal to the new one, so compareTo gives 0; a null one
		// requires the new one to be null too.
		if(eslRule.getMultiProp() != null) {
			Assert.assertEquals(0,eslRule.getMultiProp().compareTo(newEslRule.getMultiProp()));
		} else {
			Assert.assertNull(newEslRule.getMultiProp());
		}
	}

	private static void verifyEslConversion(ESLConversion eslConversion,
			ESLConversion newEslConversion) {
		Assert.assertEquals(eslConversion.getClazz(), newEslConversion.getClazz());
		// The count comes from getAllArguments, while the loop walks getArguments by index and
		// pairs arguments by position.
		Assert.assertEquals(eslConversion.getAllArguments().size(), newEslConversion.getAllArguments().size());
		for(int i=0; i < eslConversion.getArguments().size(); i++) {
			ESLConversionArgument eslConversionArgument = eslConversion.getArguments().get(i);
			ESLConversionArgument newEslConversionArgument = newEslConversion.getArguments().get(i);
			verifyEslConversionArguments(eslConversionArgument, newEslConversionArgument);
		}
	}

	private static void verifyEslConversionArguments(
			ESLConversionArgument eslConversionArgument,
			ESLConversionArgument newEslConversionArgument) {
		Assert.assertEquals(eslConversionArgument.getArgument(), newEslConversionArgument.getArgument());
		// Item property ids follow the same rule as multiProp in verifyEslRule: compareTo must
		// give 0, or both must be null.
		if(eslConversionArgument.getItempropertyId() != null) {
			Assert.assertEquals(0,eslConversionArgument.getItempropertyId().compareTo(newEslConversionArgument.getItempropertyId()));
		} else {
			Assert.assertNull(newEslConversionArgument.getItempropertyId());
		}
	}
}
