/*
 * Turns a view's configured fields into per-register display data for an electronic shelf label.
 * For each scroll page, a LinkOrderPropertyHelper merges item, ESL and link properties by link
 * order. Each field's presentation then runs through item-data rules, a chain of conversions, and
 * rules on the converted text, giving either text with overridden properties or an empty entry.
 * LED fields only set a flash flag, which for PRICE views registers or unregisters the barcode
 * with the flash keep-alive service. A FailedLabelException from any rule or conversion is held
 * until the end and rethrown wrapping the finished data, so every field is still processed.
 */
package se.tortevio.eslconfig;

import java.awt.Color;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.eslalert.EslAlertService;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLConversionArgument;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLRule;
import se.tortevio.eslconfig.configpojo.ESLSegmentFieldEmptyPresentation;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.configpojo.MultiItemPropertyHardCodedPresentationData;
import se.tortevio.eslconfig.factories.ConversionFactory;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.eslconfig.factories.RulesFactory;
import se.tortevio.eslconfig.rnc.Conversion;
import se.tortevio.eslconfig.rnc.ConversionResult;
import se.tortevio.eslconfig.rnc.Rule;
import se.tortevio.eslconfig.rnc.excpetion.FailedLabelException;
import se.tortevio.eslconfig.rnc.jsutil.JSBooleanConversionResult;
import se.tortevio.eslconfig.rnc.jsutil.JSNumberConversionResult;
import se.tortevio.eslconfig.rnc.jsutil.JSUtil;
import se.tortevio.esllicense.EslLicenseService;
import se.tortevio.jpa.entity.alert.ServerAlert;
import se.tortevio.license.LicenseFeature;
import se.tortevio.pricerlabel.service.FlashLedKeepAliveService;
import se.tortevio.pricerlabel.service.PLRequestWaiterer;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

public final class ESLFieldGenerator {

    private static final Logger log = LogManager.getLogger(ESLFieldGenerator.class);
    private final RulesFactory rulesFactory;
    private final ConversionFactory convsFactory;
    private final GlobalParameterFactory globalParameterFactory;
    private final FlashLedKeepAliveService flashLedKeepAliveService;
    private final EslLicenseService licenseService;
    private final EslAlertService alertService;

    /**
     * A fixed far-future epoch time in milliseconds: whole days since the epoch times the
     * milliseconds in a day, which is midnight UTC. It is passed as the expiry when a flashing LED
     * is registered.
     */
    private static final long END_OF_TIME = TimeUnit.DAYS.toMillis(LocalDate.of(2038, 1, 1).toEpochDay());

    public ESLFieldGenerator(RulesFactory rulesFactory,
                             ConversionFactory convsFactory,
                             GlobalParameterFactory globalParameterFactory,
                             FlashLedKeepAliveService flashLedKeepAliveService,
                             EslLicenseService licenseService,
                             EslAlertService alertService) {

        this.rulesFactory = rulesFactory;
        this.convsFactory = convsFactory;
        this.globalParameterFactory = globalParameterFactory;
        this.flashLedKeepAliveService = flashLedKeepAliveService;
        this.licenseService = licenseService;
        this.alertService = alertService;
    }

    /**
     * Per-page property lookup keyed by link order. Each map in info holds an item's properties,
     * then the ESL properties, then that order's link properties, with later writes winning.
     * safeProps holds only the ESL properties and serves fields whose link order has no entry. The
     * Item overload must run for a link order before the LinkProperties overload, or the latter
     * throws.
     */
    private class LinkOrderPropertyHelper {

        private final Map<Integer, Map<ItemPropertyName, String>> info = new HashMap<>();
        private final Map<ItemPropertyName, String> safeProps = new HashMap<>();
        private final ESLProperties eslProperties;

        public LinkOrderPropertyHelper(ESLProperties eslProperties) {

            this.eslProperties = eslProperties;
            if (eslProperties != null) {
                for (Map.Entry<ItemPropertyId, String> e : eslProperties.getAllESLProperties().entrySet()) {
                    safeProps.put(e.getKey(), e.getValue());
                }
            }
        }

        public void add(Integer linkOrder, LinkProperties item) {

            // Link properties can only extend a link order created by add(Integer, Item). A
            // LinkProperties entry for any other order is treated as an internal error.
            Map<ItemPropertyName, String> propertyMap = info.get(linkOrder);
            if (propertyMap == null) {
                log.warn("L44359 : Internal state error: Missing link order, linkorder: " + linkOrder);
                throw new IllegalArgumentException("Internal state error: Missing link order, linkorder: " + linkOrder);
            }

            item.getAllLinkProperties().entrySet().forEach(e -> {

                // Overwrites item or ESL values that have the same property name.
                String s = propertyMap.put(e.getKey(), e.getValue());
            });
        }

        public void add(Integer linkOrder, Item item) {

            // Each link order may be created once. generateESLData builds a new helper per page,
            // so each map key arrives once per helper.
            if (info.get(linkOrder) != null) {
                log.warn("L65487   : Internal state error: Same link order added twice, linkorder: " + linkOrder);
                throw new IllegalArgumentException("Internal state error: Same link order added twice, linkorder: " + linkOrder);
            }

            Map<ItemPropertyName, String> properties = new HashMap<>();
            // A null item still registers its link order, with only ESL properties.
            // isItemForLinkOrderPresent therefore returns true for that order.
            if (item != null) {
                for (ItemPropertyValue ip : item.getItemProperties().values()) {
                    properties.put(ip.getName(), ip.getValue());
                }
                //Now adding SIC_NUMBER
                if (item.getSicList() != null && !item.getSicList().isEmpty()) {
                    // Only the first SIC is exposed, under SIC_NUMBER's default property id,
                    // replacing any item property with that name.
                    properties.put(SystemDefinedItemProperty.SIC_NUMBER.getDefaultItemPropertyId(), item.getSicList().get(0));
                }
            }

            // ESL properties are put after the item's own properties, so they win on a name clash.
            if (eslProperties != null) {
                for (Map.Entry<ItemPropertyId, String> e
                        : eslProperties.getAllESLProperties().entrySet()) {
                    properties.put(e.getKey(), e.getValue());
                }
            }

            info.put(linkOrder, properties);
        }

        /**
         * Returns the ESL-only map for a null field, or for a field whose link order was never
         * added.
         */
        public Map<ItemPropertyName, String> getSafeProperties(ESLField field) {

            if (field == null) {
                return safeProps;
            }

            Map<ItemPropertyName, String> props = info.get(field.getLinkOrder());
            return props != null ? props : safeProps;
        }

        public boolean isItemForLinkOrderPresent(ESLField field) {
            // True even when the item added for the order was null, as long as the order was
            // added.
            return field != null && info.get(field.getLinkOrder()) != null;
        }
    }

    /**
     * Helpers that build the linkOrderMap argument of generateESLData. build(Item) puts a non-null
     * item at order 0 and yields an empty map for null, while build(Integer, Item) rejects a null
     * item.
     */
    public static class LinkOrderMapBuilder {

        public static Map<Integer, Item> build(Item item) {

            Map<Integer, Item> linkOrder = new HashMap<>();
            if (item != null) {
                linkOrder.put(0, item);
            }

            return linkOrder;
        }

        public static Map<Integer, Item> empty() {
            return build(null);
        }

        public static Map<Integer, Item> build(Integer i, Item item) {

            Map<Integer, Item> linkOrder = new HashMap<>();
            if (item == null) {
                log.warn("L65351 : Null item provided for linkorder: " + i);
                throw new IllegalArgumentException("Null item provided for linkorder: " + i);
            }

            linkOrder.put(i, item);
            return linkOrder;
        }
    }

    /**
     * Fills one ESLFieldData for the whole view. Register 0, or the INFO view's configured
     * register, is used for the first scroll page, and getActualPages() supplies the register for
     * each later page. Only view must be non-null; model, barcode and the property maps are
     * optional.
     */
    public ESLFieldData generateESLData(ValidESLBarcode barcode,
                                        ESLModel model,
                                        ESLView view,
                                        Map<Integer, Item> linkOrderMap,
                                        Map<Integer, LinkProperties> linkProperties,
                                        ESLProperties eslProperties,
                                        TransmissionPriority priority,
                                        boolean isPreloadRelated,
                                        PLRequestWaiterer plRequestWaiterer) {

        if (view == null) {
            log.error("L65094 : Internal error, Null arguments to Field generator.");
            throw new IllegalArgumentException("Internal error, Null arguments to Field generator.");
        }

        FailedLabelException fle = null;
        ESLFieldData fieldData = new ESLFieldData();
        // Timing and orientation are copied only when a model exists; otherwise fieldData keeps
        // its own defaults.
        if (model != null) {
            fieldData.setScrollTimeInMs(model.getScrollTime());
            fieldData.setFlashOnTimeInMs(model.getFlashOnTime());
            fieldData.setFlashOffTimeInMs(model.getFlashOffTime());
            fieldData.setEslOrientation(model.getOrientation());
        }

        fieldData.setInverted(view.isInverted());

        // Non-INFO views write their first page to register 0.
        int currentRegister = 0;
        // INFO views take their first register from the view configuration
        if (view.getType() == ViewType.INFO) {
            currentRegister = view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE);
        }
        Set<ESLField> scriptFlashing = new HashSet<>();

        for (int i = 0; i < view.getNumOfScrollPages(); i++) {

            //If scroll page is more than 0 we pick info register
            if (i != 0) {
                // Later pages index getActualPages() by page number, so it needs an entry for
                // every page index from 1 to getNumOfScrollPages() - 1.
                currentRegister = view.getActualPages().get(i);
            }

            //Collect the item and link properties per link order
            LinkOrderPropertyHelper helper = new LinkOrderPropertyHelper(eslProperties);
            // Rebuilt on every page from the same maps, so each page sees the same properties.
            if (linkOrderMap != null) {
                for (Map.Entry<Integer, Item> entry : linkOrderMap.entrySet()) {
                    helper.add(entry.getKey(), entry.getValue());
                }
            }

            if (linkProperties != null) {
                for (Map.Entry<Integer, LinkProperties> entry : linkProperties.entrySet()) {
                    helper.add(entry.getKey(), entry.getValue());
                }
            }

            // A LinkedHashMap keeps entries in the view's field order. The map is handed to
            // fieldData before the loop below puts fields into it.
            Map<ESLField, ESLFieldData.EslFieldPresentationInfo> fieldDataReg = new LinkedHashMap<>();
            fieldData.addFieldData(currentRegister, fieldDataReg);

            for (ESLField field : view.getAllFieldsImmutable()) {

                String input = null;
                // A field is processed only when it has a non-empty presentation for page i, and
                // either the view is OFF, its link order was added to the helper, or its link
                // order is negative. Fields that fail this check get no entry in fieldDataReg at
                // all.
                ESLFieldPresentation fieldPres = field.getPresentationWithScrollAdjustment(i);
                //1. Is there presetation, if is this for Led Field or is there a Itemid for this view
                if (!(fieldPres instanceof ESLSegmentFieldEmptyPresentation) &&
                        fieldPres != null && (view.getType() == ViewType.OFF || helper.isItemForLinkOrderPresent(field) || field.getLinkOrder() < 0)) {

                    //2. Setup input or just say accepted
                    if (fieldPres instanceof MultiItemPropertyHardCodedPresentationData) {
                        MultiItemPropertyHardCodedPresentationData fieldInput = (MultiItemPropertyHardCodedPresentationData) fieldPres;
                        // A hard-coded value takes precedence over the item property. If neither
                        // is configured, input stays null.
                        if (fieldInput.getHardValue() != null) {
                            input = fieldInput.getHardValue();
                        } else if (fieldInput.getMultiProp() != null && fieldInput.getMultiProp().getItemPropertyId() != null)
                            input = helper.getSafeProperties(field).get(fieldInput.getMultiProp().getItemPropertyId());
                    } else {
                        // Presentations without an input source start from the text "true".
                        input = "true";
                    }

                    //3. Any rules?
                    boolean showField = fieldPres.getAllRulesItemDataImmutable().isEmpty();
                    // With no item-data rules, showField starts true. Otherwise it starts false.
                    // Under All, the loop stops at the first false. Under any other aggregation,
                    // it stops at the first true: results false, true give true after two rules.
                    for (ESLRule eslRule : fieldPres.getAllRulesItemDataImmutable()) {

                        Rule rule = rulesFactory.getRule(eslRule.getClazz());

                        // A rule that throws leaves ruleResult false, so it counts as a rejection.
                        // A FailedLabelException is also kept, and a later one replaces it.
                        boolean ruleResult = false;
                        try {
                            //4. validate input
                            ruleResult = rule.validateInputData(helper.getSafeProperties(field), globalParameterFactory.getGlobalParameterMap(),
                                    eslRule.getMultiProp(), eslRule.getArgument());
                        } catch (FailedLabelException t) {
                            fle = t;
                        } catch (Exception t) {
                            handleExceptionLogging(true, t, rule, model, view, linkOrderMap, field);
                        }
                        if (fieldPres.getRuleAggregationItemData() == RuleAggregation.All) {
                            showField = ruleResult;
                            if (!showField) {
                                break;
                            }
                        } else {
                            showField = showField || ruleResult;
                            if (showField) {
                                break;
                            }
                        }
                    }

                    // Seeded with the field input; each conversion below reads the text left by
                    // the previous one, so conversions chain in configured order.
                    ConversionResult convResult = new ConversionResult(input);
                    //5. Based on the result, trigger conversions
                    if (showField) {
                        for (ESLConversion eslConv : fieldPres.getAllConversionsImmutable()) {

                            // Conversions run only for fields whose item-data rules passed. A
                            // rejected field skips both conversions and the conversion-result
                            // rules.
                            Conversion conv = convsFactory.getConversion(eslConv.getClazz());

//                          5. Convert Input
                            List<Object> convArgs = new ArrayList<>();
                            for (ESLConversionArgument arg : eslConv.getAllArguments()) {
                                // A literal argument is preferred; otherwise the item property id
                                // itself is passed as the argument object.
                                Object actualArg = arg.getArgument();
                                if (actualArg == null) {
                                    actualArg = arg.getItempropertyId();
                                }
                                convArgs.add(actualArg);
                            }
                            try {

                                Object tmp = conv.execute(convResult.getText(),
                                        helper.getSafeProperties(field), globalParameterFactory.getGlobalParameterMap(),
                                        convArgs);

//                          6. set output to be new input, unless conversion is null meaning do nothing
                                if (tmp == null) {
                                    log.debug("L45043 : The conversion rule {} for model {}, {}, field ZOrder {} Items {} returned null",
                                            () -> conv.getClass().toString(), () -> model != null ? model.getName() : null, () -> view,
                                            field::getServerSideZorder, () -> itemIds(linkOrderMap));
                                    convResult.setText(null);
                                } else if (tmp instanceof String) {

                                    convResult.setText((String) tmp);
                                } else if (tmp instanceof ConversionResult) {

                                    // Only the text is always taken from a ConversionResult. Its
                                    // overridden properties are merged only for Gfx fields, and
                                    // only read for FLASH on Segment fields.
                                    ConversionResult crTmp = (ConversionResult) tmp;
                                    convResult.setText(crTmp.getText());

                                    if (crTmp.getOverriddenFieldProperties() != null && !crTmp.getOverriddenFieldProperties().isEmpty()) {
                                        if (!field.isPresentationsEmpty()) {
                                            // Generate correct data based on input
                                            if (field.getType() == FieldPresentationType.Gfx) {
                                                // A Gfx field is expected to have an
                                                // ESLGfxFieldPresentation as its first presentation.
                                                ESLGfxFieldPresentation gfxPres = (ESLGfxFieldPresentation) field.getPresentation(0);

                                                for (String colorField : gfxPres.getColorFields()) {
                                                    Object colorRef = crTmp.getOverriddenFieldProperties().get(colorField);

                                                    // A colour property holds a 1-based index into the
                                                    // palette of the model's first connected ESL type:
                                                    // value 3 becomes colorPalette.get(2). An in-range
                                                    // index is replaced with the Color. An out-of-range
                                                    // index keeps its raw value. A value that cannot be
                                                    // converted, or a missing model, product or ESL
                                                    // type, removes the property.
                                                    JSNumberConversionResult jsInt = JSUtil.jsToInt(colorRef);
                                                    if (jsInt.isFoundConversion() &&
                                                            model != null && model.getProduct() != null &&
                                                            model.getProduct().getConnectedEslTypesImmutable().size() > 0) {
                                                        List<Color> colorPalette = model.getProduct().getConnectedEslTypesImmutable().get(0).getDriverType().getColorPalette();

                                                        //Allowed color
                                                        if (jsInt.getValue() > 0 && jsInt.getValue() <= colorPalette.size()) {
                                                            crTmp.getOverriddenFieldProperties().put(colorField, colorPalette.get(jsInt.getValue() - 1));
                                                        }
                                                    } else
                                                        crTmp.getOverriddenFieldProperties().remove(colorField);
                                                }

                                                // Merged after colour mapping. A later conversion in
                                                // the chain overwrites keys with the same name.
                                                convResult.getOverriddenFieldProperties().putAll(crTmp.getOverriddenFieldProperties());
                                            } else // Let each script tell if the segment is with a flash
                                                if (field.getType() == FieldPresentationType.Segment) {
                                                    // FLASH adds the field to scriptFlashing or removes
                                                    // it. An unconvertible value leaves the earlier
                                                    // decision, and the set is shared across pages, so
                                                    // the last decision wins.
                                                    Object flashRef = crTmp.getOverriddenFieldProperties().get("FLASH");
                                                    JSBooleanConversionResult jsBoolean = JSUtil.jsToBoolean(flashRef);
                                                    if (jsBoolean.isFoundConversion()) {
                                                        if (jsBoolean.isValue())
                                                            scriptFlashing.add(field);
                                                        else
                                                            scriptFlashing.remove(field);
                                                    }
                                                }
                                        }
                                    }
                                } else {
                                    // Other result types are ignored and leave the current text
                                    // unchanged.
                                    log.warn("L67241 : Unknown result type from conversion, type: " + tmp.getClass());
                                }
                            } catch (FailedLabelException t) {
                                fle = t;
                            } catch (Exception t) {
                                // A failing conversion leaves the text from the previous step in
                                // place, and the chain continues with the next conversion.
                                handleExceptionLogging(false, t, conv, model, view, linkOrderMap, field);
                            }
                        }

                        //7. Validate the conversion result (stored in ConversionResult.text) with Rules
                        showField = fieldPres.getAllRulesConvResultImmutable().isEmpty(); // No rules implies true
                        // Conversion-result rules decide showField afresh on the final text,
                        // replacing the item-data outcome. They use the same empty-means-true and
                        // All/any stopping logic as the item-data rules.
                        for (ESLRule eslRule : fieldPres.getAllRulesConvResultImmutable()) {

                            Rule rule = rulesFactory.getRule(eslRule.getClazz());
                            boolean ruleResult = false;
                            try {
                                ruleResult = rule.validateConversionResult(convResult.getText(),
                                        helper.getSafeProperties(field), globalParameterFactory.getGlobalParameterMap(),
                                        eslRule.getArgument());
                            } catch (FailedLabelException t) {
                                fle = t;
                            } catch (Exception t) {
                                handleExceptionLogging(true, t, rule, model, view, linkOrderMap, field);
                            }
                            //If any rule determines it fail then fail it else it won't show
                            if (fieldPres.getRuleAggregationConvResult() == RuleAggregation.All) {
                                showField = ruleResult;
                                if (!showField) {
                                    break;
                                }
                            } else {
                                showField = showField || ruleResult;
                                if (showField) {
                                    break;
                                }
                            }
                        }
                    }

                    // LED fields never get a register entry; they only raise the view-wide flash
                    // flag. Once any LED field on any page sets it, later LED fields are not
                    // evaluated.
                    if (field.getType() == FieldPresentationType.LED) {
                        if (!fieldData.isFlashLed()) {
                            // Flashing needs a shown field with non-blank converted text.
                            boolean flashLed = showField && convResult.getText() != null && !convResult.getText().trim().isEmpty();
                            // Without the attention-grabber license feature, a warning alert is
                            // raised and the request is dropped, so the flag stays unset.
                            if (flashLed && !(licenseService.hasFeature(LicenseFeature.FEATURE_ATTENTION_GRABBER))) {
                                alertService.addOnlyAlert(new ServerAlert(AlertSeverity.WARNING, AlertName.License, true, "alert.message.license.missing.FEATURE_ATTENTION_GRABBER"));
                                log.debug("L44488 : {} Requested back office controlled flash led, but no license support, ignoring request.", barcode);
                                flashLed = false;
                            }

                            if (flashLed) {
                                fieldData.setFlashLed(flashLed);
                            }
                        }
                    } else {
                        if (!showField) {
                            fieldDataReg.put(field, new ESLFieldData.EslFieldPresentationInfo("", null));
                            log.trace("L65083 : Field {} will not be shown, rejected by rules", field);
                        } else if (fieldPres.hasDataSource() && convResult.getText() == null) {
                            // Supports a scenario where field has data source but it's data source is null
                            log.trace("L65279 : Field {} will not be shown, it has a datasource but that source is null", field);
                            // A shown field whose data source produced null is written empty in
                            // the same way.
                            fieldDataReg.put(field, new ESLFieldData.EslFieldPresentationInfo("", null));
                        } else {
                            fieldDataReg.put(field, new ESLFieldData.EslFieldPresentationInfo(convResult.getText(), convResult.getOverriddenFieldProperties()));
                        }
                    }
                }
            }
        }

        // Go to work on the Flash LED, if it is there
        if (view.getType() == ViewType.PRICE) {
            // Only PRICE views with a barcode touch the keep-alive service. With an LED field, a
            // flashing view registers until END_OF_TIME, while a non-flashing view unregisters and
            // forces an LED-off transmission when unregister returns true. Views without an LED
            // field unregister only when the call is not preload-related and the barcode is
            // currently registered.
            if (barcode != null) {
                if (view.hasLedFlashField()) {
                    if (fieldData.isFlashLed()) {
                        flashLedKeepAliveService.register(barcode, END_OF_TIME, priority, plRequestWaiterer);
                    } else if (flashLedKeepAliveService.unregister(barcode, true, priority, plRequestWaiterer))
                        fieldData.setForceLedOffTransmission(true);
                } else if (!isPreloadRelated && flashLedKeepAliveService.contains(barcode)) {
                    if (flashLedKeepAliveService.unregister(barcode, true, priority, plRequestWaiterer)) {
                        fieldData.setForceLedOffTransmission(true);
                    }
                }
            }
            // Script-flagged segments are added first, then segments configured as flashing.
            // Non-PRICE views add neither.
            fieldData.addFlashFields(scriptFlashing);
            // Add all flashing fields
            view.getAllFieldsImmutable().stream().filter((field) -> (field.getType() == FieldPresentationType.Segment && field.isFlashing()))
                    .forEach(fieldData::addFlashField);
        }

        // Thrown only after every page is built, so the caller gets the complete fieldData inside
        // the exception. Only the last FailedLabelException seen is carried.
        if (fle != null) {
            throw new FailedLabelException(fle, fieldData);
        }

        return fieldData;
    }

    /**
     * Logs a failing rule or conversion at warn level. The suppliers are evaluated only if warn is
     * enabled, and the final placeholder receives the exception's message.
     */
    private void handleExceptionLogging(boolean isRule, Exception t, Object objRuleConv, ESLModel model, ESLView view, Map<Integer, Item> linkOrderMap, ESLField field) {
        if (isRule) {
            log.warn("L65261 : The rule {} for model {}, {}, field ZOrder {} Items {} threw an exception of type: {}",
                    () -> objRuleConv.getClass().toString(), () -> model != null ? model.getName() : null, () -> view,
                    field::getServerSideZorder, () -> itemIds(linkOrderMap), t::getMessage);
        } else {
            log.warn("L65142 : The conversion {} for model {}, {}, field ZOrder {} Items {} threw an exception of type: {}",
                    () -> objRuleConv.getClass().toString(), () -> model != null ? model.getName() : null, () -> view,
                    field::getServerSideZorder, () -> itemIds(linkOrderMap), t::getMessage);
        }
    }

    /**
     * Returns "[]" for a null map. Otherwise it joins the item ids in key iteration order, for
     * example "[A,B]".
     */
    private String itemIds(Map<Integer, Item> linkOrderMap) {

        if (linkOrderMap == null) {
            return "[]";
        }
        return linkOrderMap.keySet().stream().map(position -> linkOrderMap.get(position).getItemId().getItemId()).collect(Collectors.joining(",", "[", "]"));
    }
}
