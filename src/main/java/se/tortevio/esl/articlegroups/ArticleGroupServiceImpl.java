/*
 * Manages the item properties configured to define article groups, and the groups built from them.
 * A configuration names an item property, and computeGroups creates a group for each value of that
 * property. Each group is placed at the mean position of the labels found for that value and
 * shaped by a bounding box around them. Configuration changes are reconciled by property name, and
 * removing a configuration deletes its groups. Group edits and full rebuilds are stored through
 * the repositories and then handed to the cloud service, inside Spring transactions.
 */
package se.tortevio.esl.articlegroups;

import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.shapes.Polygon;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.articlegroups.math.BoundingBoxUtil;
import se.tortevio.esl.articlegroups.math.Point;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;
import se.tortevio.jpa.repositories.ArticleGroupConfigurationRepository;
import se.tortevio.jpa.repositories.ArticleGroupRepository;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.search.SearchServiceInternal;

@Service("ArticleGroupService")
public class ArticleGroupServiceImpl implements ArticleGroupServiceInternal {
    private static final Logger log = LogManager.getLogger(ArticleGroupServiceImpl.class);

    private final ArticleGroupConfigurationRepository configurationRepository;
    private final ArticleGroupRepository articleGroupRepository;
    private final ItemServiceInternal itemService;
    private final SearchServiceInternal searchService;
    private final PricerLabelServiceInternal pricerLabelService;
    private final CloudApiServiceInternal cloudApiService;
    private final BoundingBoxUtil boundingBoxUtil;
    private final DateTimeService dateTimeService;
    private final SystemParameterInternal systemParameter;

    @Autowired
    public ArticleGroupServiceImpl(ArticleGroupConfigurationRepository configurationRepository, ArticleGroupRepository articleGroupRepository, ItemServiceInternal itemService, SearchServiceInternal searchService, PricerLabelServiceInternal pricerLabelService, CloudApiServiceInternal cloudApiService, BoundingBoxUtil boundingBoxUtil, DateTimeService dateTimeService, SystemParameterInternal systemParameter) {
        this.configurationRepository = configurationRepository;
        this.articleGroupRepository = articleGroupRepository;
        this.itemService = itemService;
        this.searchService = searchService;
        this.pricerLabelService = pricerLabelService;
        this.cloudApiService = cloudApiService;
        this.boundingBoxUtil = boundingBoxUtil;
        this.dateTimeService = dateTimeService;
        this.systemParameter = systemParameter;
    }

    /**
     * Reconciles stored configurations with the given ones by property name. Example: stored {A,
     * B} and given {B, C}. A has no match, so its groups and A itself are deleted. B matches, so
     * the stored B stays and the given B is removed from the input. C is saved, and the result is
     * {B, C}. removeIf modifies the given collection, so it must be mutable. Any failure is logged
     * and rethrown as a RuntimeException, which rolls the transaction back.
     */
    @Override
    @Transactional
    public Collection<ArticleGroupConfiguration> saveConfiguration(Collection<ArticleGroupConfiguration> newConfigurations) {
        try {
            //noinspection unchecked
            final Iterable<ArticleGroupConfiguration> oldConfigurations = configurationRepository.findAll();
            oldConfigurations.forEach((oldConfiguration) -> {
                if(!newConfigurations.removeIf((newConfiguration) ->
                        newConfiguration.getPropertyName().equals(oldConfiguration.getPropertyName())
                )) {
                    // Groups go first because each group refers to its configuration.
                    articleGroupRepository.deleteByArticleGroupConfigurationId(oldConfiguration.getId());
                    configurationRepository.delete(oldConfiguration);
                }
            });

            (new HashSet<>(newConfigurations)).forEach(configurationRepository::save);

            // Reads back from the repository, so kept configurations come back as their stored
            // rows rather than as the input objects.
            return getConfiguration();
        } catch(Exception e) {
            log.error("L44745 : Failed to save configuration.", e);
            throw new RuntimeException("Failed to save configuration", e);
        }
    }

    /**
     * Copies the repository's Iterable into a List. Failures are logged at debug level only and
     * then rethrown wrapped.
     */
    @Override
    @Transactional(readOnly = true)
    public Collection<ArticleGroupConfiguration> getConfiguration() {
        try {
            //noinspection unchecked
            return (Collection<ArticleGroupConfiguration>)StreamSupport.stream(configurationRepository.findAll().spliterator(), false).collect(Collectors.toList());
        } catch(Exception e) {
            log.debug("L44746 : Failed to get configuration", e);
            throw new RuntimeException("Failed to get configuration", e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public Collection<ArticleGroup> getGroups(Long configurationId) {
        try {
            return StreamSupport.stream(articleGroupRepository.findByArticleGroupConfigurationId(configurationId).spliterator(), false).collect(Collectors.toList());
        } catch(Exception e) {
            log.error("L44751 : Failed to get groups", e);
            throw new RuntimeException("Failed to get groups", e);
        }
    }

    /**
     * findOne gives null when no group has this id.
     */
    @Override
    @Transactional
    public ArticleGroup getArticleGroup(Long articleGroupId) {
        return articleGroupRepository.findOne(articleGroupId);
    }

    /**
     * Stores the group marked as not yet submitted, then asks the cloud service to submit groups.
     * A cloud communication failure is only logged, so the save still commits and the group stays
     * marked unsubmitted.
     */
    @Override
    @Transactional
    public void saveArticleGroup(ArticleGroup articleGroup) {
        articleGroup.setSubmitted(false);
        articleGroupRepository.save(articleGroup);
        try {
            cloudApiService.submitArticleGroupsToCloud(false);
        } catch(PricerCloudCommunicationException e) {
            log.warn("L44944 : Failed to submit article groups to cloud.");
        }
    }

    /*
     * Rebuilds all article groups from the label positions; groups without positioned labels
     * keep a previously stored manual position and shape.
     */
    @Override
    @Transactional
    public void computeGroups() {
        // Must run before deleteAll wipes every group. Groups with no labels but a stored position
        // hold the manual position and shape that are restored below.
        Iterable<ArticleGroup> oldGroupsWithManualPosition = articleGroupRepository.findByNumberOfLabelsAndPositionNotNull(0);
        articleGroupRepository.deleteAll();
        // Multiplier on the mean distance from the centre, used below to discard outlying labels.
        float groupSpread = systemParameter.getFloat(SystemParameters.ARTICLE_GROUP_SPREAD);

        for (ArticleGroupConfiguration groupConfiguration : configurationRepository.findAll()) {
            String propertyName = groupConfiguration.getPropertyName();
            List<ItemPropertyValue> propertyValues = itemService.getItemPropertyValues(new ItemPropertyName(propertyName));
            for (ItemPropertyValue propertyValue : propertyValues) {
                log.debug("L44792 : Creating group: {}={}", propertyName, propertyValue);
                Collection<ESLBarcode> eslBarcodes = searchService.getEslBarcodesByItemProperty(propertyValue);

                // Points are scaled by 1000 and rounded to whole numbers for the bounding box,
                // while the sums stay in original units for the centre. Integer.MIN_VALUE marks
                // that no floor has been seen yet.
                List<Point> points = new LinkedList<>();
                double xSum = 0;
                double ySum = 0;
                int floor = Integer.MIN_VALUE;
                for (ESLBarcode barcode : eslBarcodes) {
                    try {
                        PricerLabel pl = pricerLabelService.getPricerLabel(new ValidESLBarcode(barcode));
                        if (pl.getGeoLocation() == null) continue;
                        Position position = ConversionUtil.restorePosition(pl.getGeoLocation());
                        // Example: x 12.3456 becomes 12346, from 12345.6 rounded.
                        points.add(new Point(Math.round(position.getX() * 1000), Math.round(position.getY() * 1000)));
                        xSum += position.getX();
                        ySum += position.getY();
                        // All positioned labels of one value must share a floor. This exception is
                        // not caught here, so it ends computeGroups and rolls back the whole
                        // transaction, including the deleteAll above.
                        if (floor != Integer.MIN_VALUE && floor != position.getFloor())
                            throw new PricerRuntimeException("Multiple floors not supported.");
                        floor = position.getFloor();
                    } catch (InvalidBarcodeException e) {
                        continue;
                    } catch (IOException e) {
                        log.warn("L44762 : Invalid position in database", e);
                        continue;
                    }
                }

                // A null value gets no group, although its labels have already been looked up.
                if (propertyValue.getValue() == null) continue;
                // When no label has a position, the group is still saved with zero labels. It
                // reuses the position and shape of an old manual group with the same configuration
                // id and value, or gets neither if none exists.
                if (points.isEmpty()) {
                    ArticleGroup oldGroup = Iterables.find(oldGroupsWithManualPosition, (ag) ->
                            ag.getArticleGroupConfiguration().getId().equals(groupConfiguration.getId()) &&
                                    ag.getPropertyValue().equals(propertyValue.getValue()), null);

                    if (oldGroup != null) {
                        articleGroupRepository.save(new ArticleGroup(
                                null,
                                groupConfiguration,
                                propertyValue.getValue(),
                                dateTimeService.getCurrentDate(),
                                0,
                                oldGroup.getPosition(),
                                oldGroup.getShape(),
                                false
                        ));
                        log.debug("L44945 : Group {} created. With manually managed shape restored.", propertyValue.getValue());
                    } else {
                        articleGroupRepository.save(new ArticleGroup(
                                null,
                                groupConfiguration,
                                propertyValue.getValue(),
                                dateTimeService.getCurrentDate(),
                                0,
                                null,
                                null,
                                false
                        ));
                        log.debug("L44941 : Group {} created. With no shape available.", propertyValue.getValue());
                    }
                } else {
                    // Counted before outliers are removed, so the stored label count includes any
                    // labels dropped below.
                    int numberOfEslsWithPosition = points.size();
                    // Mean in the same scale as the points (coordinates * 1000)
                    float xMean = (float) (xSum * 1000 / points.size());
                    float yMean = (float) (ySum * 1000 / points.size());
                    // Outliers are removed only when there are four or more points. A point is
                    // dropped when its distance from the mean exceeds the mean of all distances
                    // times groupSpread. Example with spread 2: distances 1, 1, 1 and 9 give a
                    // mean of 3 and a limit of 6, so the point at 9 is removed. The sums are then
                    // rebuilt from the kept points, divided back to original units.
                    if (points.size() > 3) {
                        double distanceSum = points.stream()
                                .mapToDouble(p -> Math.sqrt((p.getX() - xMean) * (p.getX() - xMean) + (p.getY() - yMean) * (p.getY() - yMean)))
                                .sum();
                        double meanDeviation = distanceSum / points.size();
                        xSum = 0;
                        ySum = 0;
                        for (Iterator<Point> it = points.iterator(); it.hasNext();) {
                            Point p = it.next();
                            double distance = Math.sqrt((p.getX() - xMean) * (p.getX() - xMean) + (p.getY() - yMean) * (p.getY() - yMean));
                            if (distance > meanDeviation * groupSpread) {
                                it.remove();
                                continue;
                            }

                            xSum += p.getX() / 1000.0;
                            ySum += p.getY() / 1000.0;
                        }
                    }

                    // Filtering can empty the list, for example when groupSpread is 0 and no point
                    // lies exactly on the mean. Unlike the case with no positioned labels, no
                    // group is saved then.
                    if (points.size() == 0) {
                        log.debug("L44798 : No positions available. Group {} not created.", propertyValue.getValue());
                        continue;
                    }

                    // The box uses the scaled points, while the centre comes from the unscaled
                    // sums. With three or fewer points, those sums are still the ones from the
                    // label loop.
                    Polygon boundingBox = boundingBoxUtil.createBoundingBox(points, floor);
                    double x = xSum / points.size();
                    double y = ySum / points.size();

                    // Position and shape are stored as strings. If either conversion fails, the
                    // group is skipped with only a warning.
                    try {
                        String position = ConversionUtil.convertPosition(new Position(
                                x,
                                y,
                                floor
                        ));

                        String shape = ConversionUtil.convertShape(boundingBox);

                        articleGroupRepository.save(new ArticleGroup(
                                null,
                                groupConfiguration,
                                propertyValue.getValue(),
                                dateTimeService.getCurrentDate(),
                                numberOfEslsWithPosition,
                                position,
                                shape,
                                false
                        ));

                        log.debug("L44799 : Group {} created. Shape has been generated.", propertyValue.getValue());
                    } catch (IOException e) {
                        log.warn("L44763 : IOException when obfuscating geo position.");
                    }
                }
            }

        }

        // Runs once all groups are rebuilt. Any exception from this call is not caught here, so it
        // propagates and rolls back the rebuild.
        cloudApiService.submitArticleGroupsToCloud(true);
    }

}
