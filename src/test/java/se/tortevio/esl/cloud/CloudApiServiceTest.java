/*
 * Exercises the store's link to the vendor cloud, whose address is the CUSTOMER_ACCESS_SERVER
 * parameter. One test points that address at a closed port to see ping and registration fail. The
 * others start a local VendorCloudStandIn, register with it, and read what the server sent into
 * the maps it records per store UUID. registered() sets up a test store, registers it and sets
 * CLOUD_REGISTRATION, as the web UI would. leave() stops the local server and resets both
 * parameters, so each test must call it in finally. Jobs are run synchronously through Jobs.run,
 * and their status is checked as SUCCEEDED.
 */
package se.tortevio.esl.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.geo.GeoStorePosition;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.geo.routing.Routing;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.articlegroups.ArticleGroupServiceInternal;
import se.tortevio.esl.backoffice.BackOfficeServiceInternal;
import se.tortevio.esl.geo.GeoStoreService;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.ItemUpdateRequest;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.ArticleGroupConfiguration;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.jobs.GenerateIRPosData;
import se.tortevio.job.jobs.Jobs;
import se.tortevio.pricerlabel.service.PricerLabelFingerprintCalibrationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.stubs.VendorCloudStandIn;

/**
 * The vendor cloud: unreachable, or the cloud stand-in that the store registers with and sends its
 * map, labels, article groups and IR position requests to.
 */
public class CloudApiServiceTest {

  private final SystemParameterInternal parameters = RunningServer.bean(SystemParameterInternal.class);
  private final CloudApiServiceInternal cloud = RunningServer.bean(CloudApiServiceInternal.class);

  @Test
  public void pingAndRegistrationFailWhenTheCloudCannotBeReached() throws Exception {
    int port;
    // Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "http://127.0.0.1:" + port);
    try {
      // An unreachable cloud makes pingServer return this text rather than throw, while
      // registerServer throws.
      assertThat(cloud.pingServer()).isEqualTo("Connection failure");
      assertThatThrownBy(() -> cloud.registerServer("user", "password")).isInstanceOf(PricerCloudCommunicationException.class);
    } finally {
      parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, SystemParameters.CUSTOMER_ACCESS_SERVER.getDefaultValue().toString());
    }
  }

  @Test
  public void aRegisteredStoreIsPingedAndItsSavedMapArrives() throws Exception {
    VendorCloudStandIn server = VendorCloudStandIn.start(0);
    parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "http://127.0.0.1:" + server.getPort());
    String store = parameters.getString(SystemParameters.STORE_UUID);
    try {
      // Before registration, ping reports a connection failure even though the local server is up.
      assertThat(cloud.pingServer()).isEqualTo("Connection failure");
      assertThat(cloud.registerServer("user", "password")).isEqualTo(ServerRegistrationResponse.SUCCESS);
      // The registration is recorded under the store UUID with the store name.
      assertThat(server.registrations).containsEntry(store, parameters.getString(SystemParameters.STORE_NAME));
      assertThat(cloud.pingServer()).isEqualTo("Registered: " + parameters.getString(SystemParameters.STORE_NAME));
      // the web UI marks the store registered
      parameters.update(SystemParameters.CLOUD_REGISTRATION, "user");

      GeoStoreService geo = RunningServer.bean(GeoStoreService.class);
      // Random bytes, so only this run's save can match the bundle check.
      byte[] bundle = UUID.randomUUID().toString().getBytes();
      // The map keeps the currently stored geo store and adds a routing of two nodes, at x 0 and x
      // 5, joined by one edge from node 0 to node 1.
      geo.saveGeoStore(new GeoStoreWrapper(geo.loadGeoStore(false).getGeoStore(), new Routing(
          Arrays.asList(new GeoStorePosition(0f, 0f, 0), new GeoStorePosition(5f, 0f, 0)), Collections.singletonList(new int[] {0, 1}))), bundle);
      assertThat(server.bundles.values()).contains(bundle);
      JsonNode map = server.maps.get(store);
      assertThat(map.path("storeMap").path("floors")).hasSize(1);
      // The second routing node arrives with the x it was saved with.
      assertThat(map.path("routingData").path("nodes").get(1).path("x").asDouble()).isEqualTo(5.0);
    } finally {
      leave(server);
    }
  }

  @Test
  public void generateArticleGroupsSendsAGroupWithAManualPositionToTheCloud() throws Exception {
    VendorCloudStandIn server = registered();
    String store = parameters.getString(SystemParameters.STORE_UUID);
    // Keeps the name short by using at most nine digits of nanoTime.
    String group = "CG" + System.nanoTime() % 1_000_000_000L;
    String position = ConversionUtil.convertPosition(new Position(4.0, 6.0, 0));
    try {
      Map<ItemPropertyName, ItemPropertyValue> properties = new HashMap<>();
      // An item carrying this ITEM_GROUP value gives the group a member.
      properties.put(new ItemPropertyName(SystemDefinedItemProperty.ITEM_GROUP.getName()),
          new ItemPropertyValue(SystemDefinedItemProperty.ITEM_GROUP.getDefaultItemPropertyId(), group));
      RunningServer.bean(ItemServiceInternal.class).createNewItem(new ItemUpdateRequest(new ValidItemId("cg-" + group), properties), new ArrayList<>());
      ArticleGroupServiceInternal groups = RunningServer.bean(ArticleGroupServiceInternal.class);
      ArticleGroupConfiguration configuration = groups.saveConfiguration(new ArrayList<>(Collections.singletonList(
          new ArticleGroupConfiguration(null, SystemDefinedItemProperty.ITEM_GROUP.getName())))).iterator().next();
      // placed by hand in the web UI, which sends it at once
      groups.saveArticleGroup(new ArticleGroup(null, configuration, group, new Date(), 0, position, null, false));
      // Groups are keyed as the property name, "=", and the value.
      assertThat(server.articleGroups.get(store)).containsKey(SystemDefinedItemProperty.ITEM_GROUP.getName() + "=" + group);
      // Cleared so the next check sees only what the job sends.
      server.articleGroups.clear();

      assertThat(Jobs.run(SchedulableJobType.GenerateArticleGroups, null, null).getStatus()).isEqualTo("SUCCEEDED");
      JsonNode sent = server.articleGroups.get(store).get(SystemDefinedItemProperty.ITEM_GROUP.getName() + "=" + group);
      // The job sends the hand-placed position unchanged.
      assertThat(sent.path("position").asText()).isEqualTo(position);
    } finally {
      leave(server);
    }
  }

  @Test
  public void fingerprintCalibrationRemovesAFingerprintFromTheCloudAndDownloadsTheResult() throws Exception {
    VendorCloudStandIn server = registered();
    String store = parameters.getString(SystemParameters.STORE_UUID);
    PricerLabelFingerprintCalibrationServiceInternal fingerprints = RunningServer.bean(PricerLabelFingerprintCalibrationServiceInternal.class);
    // A barcode of "B", 12 digits and 0001, unique to this run.
    ValidESLBarcode barcode = new ValidESLBarcode(String.format("B%012d0001", System.nanoTime() % 1_000_000_000_000L));
    try {
      // measured by an earlier calibration
      server.fingerprints.computeIfAbsent(store, s -> new ConcurrentHashMap<>())
          .put(barcode.getBarcode(), new VendorCloudStandIn.Reference(1, 2, 0, Collections.singletonMap("BS1|1:1", 50.0)));
      // getFingerprintState reads the fingerprints from the cloud, so the seeded barcode is
      // listed.
      assertThat(cloud.getFingerprintState().get().getMeasurements()).extracting(StoreFingerprint.Measurement::getBarcode)
          .contains(barcode.getBarcode());
      // Removing the barcode locally marks it for the calibration job.
      fingerprints.remove(barcode);

      assertThat(Jobs.run(SchedulableJobType.FingerprintCalibration, null, null).getStatus()).isEqualTo("SUCCEEDED");
      // The job deletes the fingerprint from the cloud, records a single completed IR result, and
      // clears the local removed mark.
      assertThat(server.fingerprints.get(store)).doesNotContainKey(barcode.getBarcode());
      assertThat(server.irResults.values()).extracting(r -> r.path("status").asText()).containsExactly("COMPLETED");
      assertThat(fingerprints.getAllRemoved()).doesNotContain(barcode);
    } finally {
      leave(server);
    }
  }

  @Test
  public void aLabelLinkedInARegisteredStoreArrivesInTheCloudWithinAMinute() throws Exception {
    VendorCloudStandIn server = registered();
    String store = parameters.getString(SystemParameters.STORE_UUID);
    String item = "cloud-" + System.nanoTime();
    try {
      // Links the DM test label to a new item.
      ValidESLBarcode barcode = TestLabels.link(TestLabels.DM, item);
      // sent by the submission that runs every minute
      TestLabels.await(700, () -> server.labels.getOrDefault(store, Collections.emptyMap()).containsKey(barcode.getBarcode()));
      // The label arrives with the linked item as its first item.
      assertThat(server.labels.get(store).get(barcode.getBarcode()).path("items").get(0).path("itemId").asText()).isEqualTo(item);
    } finally {
      leave(server);
    }
  }

  @Test
  public void generateIrPosDataStoresThePositionsTheCloudComputesFromTheMeasurements() throws Exception {
    ValidESLBarcode dm = TestLabels.dm();
    ValidESLBarcode segment = TestLabels.segment();
    VendorCloudStandIn server = registered();
    // The position is converted to text by the same ConversionUtil call the expected value uses.
    String manual = ConversionUtil.convertPosition(new Position(2.5, 7.5, 0));
    try {
      // the segment label placed by hand: the reference the cloud locates the DM label by
      ESL reference = new ESL();
      reference.setBarcode(segment.getBarcode());
      reference.setEslProperties(new ArrayList<>(Collections.singletonList(new PropertyValue(new PropertyId(
          SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getName(), SystemDefinedItemProperty.GEO_LOCATION_MANUAL.getDefaultNumber()), manual))));
      // Sets the manual position on the segment label through a back-office ESL update.
      RunningServer.bean(BackOfficeServiceInternal.class).updateEslProperties(Collections.singletonList(reference));
      PricerLabelServiceInternal labels = RunningServer.bean(PricerLabelServiceInternal.class);
      // The update is applied later, so the test waits until the label holds it.
      TestLabels.await(() -> manual.equals(labels.getPricerLabel(segment).getGeoLocation()));

      // The job gets the two linked items as a comma-separated list under its items parameter.
      assertThat(Jobs.run(SchedulableJobType.GenerateIRPosData, null, Collections.singletonMap(GenerateIRPosData.PARAMETER_KEY_ITEMS,
          TestLabels.ITEM + "," + TestLabels.SEGMENT_ITEM)).getStatus()).isEqualTo("SUCCEEDED");
      assertThat(server.irResults.values()).extracting(r -> r.path("status").asText()).containsExactly("COMPLETED");
      TestLabels.await(() -> labels.getPricerLabel(dm).getGeoLocation() != null);
      // The DM label gets the position the cloud computed, which here equals the reference label's
      // manual position.
      assertThat(labels.getPricerLabel(dm).getGeoLocation()).isEqualTo(manual);
    } finally {
      leave(server);
    }
  }

  /** The test store's cloud stand-in with the store registered, as the web UI registers it. */
  private VendorCloudStandIn registered() throws Exception {
    // The test store is set up before the cloud server starts.
    TestLabels.store();
    VendorCloudStandIn server = VendorCloudStandIn.start(0);
    parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, "http://127.0.0.1:" + server.getPort());
    // The registration result is not checked here; the registration test covers it.
    cloud.registerServer("user", "password");
    parameters.update(SystemParameters.CLOUD_REGISTRATION, "user");
    return server;
  }

  /**
   * Stops the local server first, then clears the registration and restores the default cloud
   * address.
   */
  private void leave(VendorCloudStandIn server) {
    server.stop();
    parameters.update(SystemParameters.CLOUD_REGISTRATION, "");
    parameters.update(SystemParameters.CUSTOMER_ACCESS_SERVER, SystemParameters.CUSTOMER_ACCESS_SERVER.getDefaultValue().toString());
  }
}
