/*
 * Holds, under a versionA wrapper, the provider settings and store rotation taken from a GeoStore
 * at construction. Lombok's @Data adds getters, setters, equals, hashCode and toString.
 */
package se.tortevio.esl.geo;

import lombok.Data;
import se.tortevio.basesupport.pojo.geo.GeoProviderSettings;
import se.tortevio.basesupport.pojo.geo.GeoStore;

@Data
public class WidgetSettings {

    private VersionA versionA;

    public WidgetSettings(GeoStore store) {
        versionA = new VersionA(store);
    }

    @Data
    public static class VersionA {
        private GeoProviderSettings providerSettings;
        private float storeRotation;

        public VersionA(GeoStore store) {
            providerSettings = store.getProviderSettings();
            storeRotation = store.getStoreRotation();
        }
    }

}
