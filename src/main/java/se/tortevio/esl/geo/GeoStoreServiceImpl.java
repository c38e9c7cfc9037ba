/*
 * Stores maps as Base64 text of gzipped, pretty-printed JSON and reads them back. A save inserts a
 * new row with the map, an optional routing and the current date, then sends the encoded map to
 * the cloud service when routing is present. A load takes only the first row of a created-date
 * query, optionally limited to published maps, and reverses the encoding. With no rows it returns
 * a built-in demo store that is not saved. Both directions build a fresh ObjectMapper with
 * Dimension and Point handlers, so written and read JSON keep the same shape.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Dimension;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.geo.GeoEdgeData;
import se.tortevio.basesupport.pojo.geo.GeoFloor;
import se.tortevio.basesupport.pojo.geo.GeoFloorLayer;
import se.tortevio.basesupport.pojo.geo.GeoProviderSettings;
import se.tortevio.basesupport.pojo.geo.GeoStore;
import se.tortevio.basesupport.pojo.geo.GeoStorePolygon;
import se.tortevio.basesupport.pojo.geo.GeoStorePosition;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.geo.GeoWorldLocation;
import se.tortevio.basesupport.pojo.geo.routing.Routing;
import se.tortevio.esl.cloud.CloudApiServiceInternal;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.entity.GeoStoreEntity;
import se.tortevio.jpa.repositories.GeoStoreRepository;
import se.tortevio.license.NotLicensedException;
import se.tortevio.esl.geo.upgrade.serializer.PointDeserializer;
import se.tortevio.serialization.deserializers.DimensionDeserializer;
import se.tortevio.serialization.serializers.DimensionSerializer;
import se.tortevio.serialization.serializers.PointSerializer;

@Service("GeoStoreService")
public class GeoStoreServiceImpl implements GeoStoreServiceInternal {

    private static final Logger log = LogManager.getLogger(GeoStoreServiceImpl.class);

    private final GeoStoreRepository geoStoreRepository;
    private final DateTimeService dateTimeService;
    private final CloudApiServiceInternal cloudApiService;

    @Autowired
    public GeoStoreServiceImpl(GeoStoreRepository geoStoreRepository, DateTimeService dateTimeService, CloudApiServiceInternal cloudApiService) {
        this.geoStoreRepository = geoStoreRepository;
        this.dateTimeService = dateTimeService;
        this.cloudApiService = cloudApiService;
    }

    /**
     * Runs in one transaction. A missing license is logged and swallowed, so the saved row commits
     * without a cloud copy. I/O and cloud communication failures are rethrown unchecked, which
     * under Spring's default rules rolls back the insert.
     */
    @Override
    @Transactional
    public GeoStoreWrapper saveGeoStore(GeoStoreWrapper storeWrapper, byte[] widgetBundle) {

        try {
            // Convert to json and gzip, and save in db.
            GeoStore geoStore = storeWrapper.getGeoStore();
            String storeString = getObjectAsString(geoStore);
            String routing = null;

            if (storeWrapper.getRouting() != null) {
                routing = getObjectAsString(storeWrapper.getRouting());
            }

            // A null id makes every save a new row rather than an update, so older maps remain and
            // a load picks among them by creation order.
            geoStoreRepository.save(new GeoStoreEntity(null, storeString, dateTimeService.getCurrentDate(), routing));

            // Only maps with routing go to the cloud, which receives the already encoded map and
            // routing strings plus the widget bundle.
            if (routing != null) {
                cloudApiService.submitMapToCloud(storeWrapper, storeString, routing, widgetBundle);
            }
        } catch (NotLicensedException e) {
            log.warn("L44401 : Submitting map to cloud is not supported by license.");
        } catch (IOException | PricerCloudCommunicationException e) {
            throw new RuntimeException("Failed to save map.", e);
        }

        // The same wrapper is returned unchanged, even when the license check failed.
        return storeWrapper;
    }

    @Override
    public GeoStoreWrapper loadGeoStore(boolean published) {
        List<GeoStoreEntity> stores;

        if (published) {
            // A page of size one at index 0 fetches just the first entity of the ordered query.
            stores = geoStoreRepository.findPublishedOrderedByCreated(new PageRequest(0, 1));
        } else {
            stores = geoStoreRepository.findOrderedByCreated(new PageRequest(0, 1));
        }

        if (!stores.isEmpty()) {
            GeoStoreEntity e = stores.get(0);
            ObjectMapper mapper = getObjectMapper();
            // Ignoring unknown properties lets stored JSON whose fields GeoStore lacks still load.
            // The mapper is fresh, so this setting does not affect writes.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            try {
                String s = e.getMap();
                // Reverses getObjectAsString: it decodes the Base64, then gunzips, then parses the
                // JSON straight from the stream.
                Base64InputStream base64InputStream = new Base64InputStream(new ByteArrayInputStream(s.getBytes()));
                GZIPInputStream gzip = new GZIPInputStream(base64InputStream);
                GeoStore geoStore = mapper.readValue(gzip, GeoStore.class);

                Routing routing = null;
                s = e.getRouting();
                // The routing column is null for maps saved without routing, so routing stays null
                // in the wrapper.
                if (s != null) {
                    base64InputStream = new Base64InputStream(new ByteArrayInputStream(s.getBytes()));
                    gzip = new GZIPInputStream(base64InputStream);
                    routing = mapper.readValue(gzip, Routing.class);
                }

                return new GeoStoreWrapper(geoStore, routing);
            } catch (IOException e1) {
                throw new RuntimeException("Failed to load map.", e1);
            }
        } else {
            // An empty table yields the demo store with no routing. It is not saved, so each call
            // builds a new one.
            return new GeoStoreWrapper(getDefaultStore(), null);
        }
    }

    /**
     * Builds a single-floor demo map with the DEMO provider, a 40-by-40 square boundary centred on
     * the origin, and one position each at (1, 0) and (-1, 0).
     */
    private GeoStore getDefaultStore() {
        // Square boundary from -20 to 20 on both axes.
        GeoStorePolygon boundary = new GeoStorePolygon(
                new ArrayList<>(Arrays.asList(
                        new GeoStorePosition(-20f, -20f, 0),
                        new GeoStorePosition(-20f, 20f, 0),
                        new GeoStorePosition(20f, 20f, 0),
                        new GeoStorePosition(20f, -20f, 0))),
                new ArrayList<>(Arrays.asList(
                        new GeoEdgeData(null, false),
                        new GeoEdgeData(null, false),
                        new GeoEdgeData(null, false),
                        new GeoEdgeData(null, false))));

        GeoFloor floor = new GeoFloor(
                0,
                "",
                boundary,
                new ArrayList<>(),
                new ArrayList<>(),
                new GeoFloorLayer(-20f, -20f, 40f, 40f),
                new GeoFloorLayer(-20f, -20f, 40f, 40f));

        GeoProviderSettings providerSettings = new GeoProviderSettings();
        providerSettings.setProvider(GeoProviderSettings.GeoProvider.DEMO);

        return new GeoStore(
                new GeoWorldLocation(59.331371, 18.053605),
                0f,
                new ArrayList<>(Collections.singletonList(floor)),
                null,
                new ArrayList<>(Collections.singletonList(new GeoStorePosition(1f, 0f, 0))),
                new ArrayList<>(Collections.singletonList(new GeoStorePosition(-1f, 0f, 0))),
                providerSettings,
                0.3f,
                1.13f,
                GeoStore.GeoMapType.MAP_TYPE_2D);
    }

    /**
     * Makes a new mapper on each call, with a module that serializes and deserializes Dimension
     * and Point, so save and load handle these java.awt types the same way.
     */
    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        SimpleModule m = new SimpleModule("GeoModule", new Version(1, 0, 0, null));
        // defining serializers
        m.addSerializer(new DimensionSerializer());
        m.addSerializer(new PointSerializer());
        // defining deserializers
        m.addDeserializer(Dimension.class, new DimensionDeserializer());
        m.addDeserializer(Point.class, new PointDeserializer());
        mapper.registerModule(m);
        return mapper;
    }

    /**
     * The object becomes pretty JSON, then UTF-8 bytes, which are gzipped into memory and returned
     * as a Base64 string.
     */
    private String getObjectAsString(Object o) throws IOException {
        ObjectMapper mapper = getObjectMapper();
        String s = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(s.getBytes("UTF-8"));
        // Closing the gzip stream writes its trailer. Reading the buffer before this would give a
        // truncated stream that fails to load.
        gzip.close();

        s = Base64.getEncoder().encodeToString(out.toByteArray());
        return s;
    }

}
