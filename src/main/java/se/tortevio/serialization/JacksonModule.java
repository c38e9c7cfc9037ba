/*
 * Jackson module that bundles the custom JSON handling for AWT Color, Dimension, Rectangle and
 * Point, and for several application types used as map keys. Registering it on an ObjectMapper
 * makes all of these mappings take effect together. Key deserializers and serializers apply where
 * these types are Map keys, written as JSON field names.
 */
package se.tortevio.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.serialization.deserializers.ColorDeserializer;
import se.tortevio.serialization.deserializers.ColorKeyDeserializer;
import se.tortevio.serialization.deserializers.ConfigIdKeyDeserializer;
import se.tortevio.serialization.deserializers.ConversionIdKeyDeserializer;
import se.tortevio.serialization.deserializers.DimensionDeserializer;
import se.tortevio.serialization.deserializers.SegmentFieldNameKeyDeserializer;
import se.tortevio.serialization.serializers.ColorSerializer;
import se.tortevio.serialization.serializers.DimensionSerializer;
import se.tortevio.serialization.serializers.PointSerializer;
import se.tortevio.serialization.serializers.RectangleSerializer;
import se.tortevio.serialization.serializers.SegmentFIeldNameKeySerializer;
import se.tortevio.serverapi.ec.ConfigId;

public class JacksonModule extends SimpleModule {

    public JacksonModule() {
        /* Deserializers */
        //Keys
        addKeyDeserializer(ConfigId.class, new ConfigIdKeyDeserializer());
        // ConfigId and ConversionId keys can only be read by this module, since no key serializer
        // is registered for them here.
        addKeyDeserializer(ESLConfig.ConversionId.class, new ConversionIdKeyDeserializer());
        addKeyDeserializer(Color.class, new ColorKeyDeserializer());
        // SegmentFieldName keys have both a key deserializer and a key serializer, so maps keyed
        // by it can be read and written through this module.
        addKeyDeserializer(SegmentFieldName.class, new SegmentFieldNameKeyDeserializer());
        //values
        addDeserializer(Color.class, new ColorDeserializer());
        addDeserializer(Dimension.class, new DimensionDeserializer());

        /* Serializers */
        addSerializer(Color.class, new ColorSerializer());
        // Rectangle and Point have serializers only, so this module writes them but does not read
        // them back. Color and Dimension are handled in both directions.
        addSerializer(Rectangle.class, new RectangleSerializer());
        addSerializer(Dimension.class, new DimensionSerializer());
        addSerializer(Point.class, new PointSerializer());
        //keys
        addKeySerializer(SegmentFieldName.class, new SegmentFIeldNameKeySerializer());
    }

}
