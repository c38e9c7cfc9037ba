/*
 * Groups ESL types and models in two mutable lists. The add methods set the back reference on the
 * type or model before appending, so both sides agree. Read views are fresh Guava immutable
 * copies, one of which drops disabled models. The default model is a flag on each model, not a
 * field here. Jackson builds the product through the no-arg constructor and setters, with UUID
 * object ids so repeated references serialize once. getRemoteObject reduces it to id and name.
 */
package se.tortevio.eslconfig.configpojo;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslProductEntry;
import se.tortevio.serverapi.ec.Idable;

/**
 * Group of ESL types that should logically be grouped together.
 *
 */
@Getter
@Setter
@ToString
@JsonIdentityInfo(
        generator = ObjectIdGenerators.UUIDGenerator.class,
        scope = ESLProduct.class)
public class ESLProduct implements Idable, Remotable<ECEslProductEntry>, Serializable {

    private static final Logger log = LogManager.getLogger(ESLProduct.class);

    private static final long serialVersionUID = 1L;

    private ConfigId id;
    private String name;
    private List<ESLModel> allModels = new ArrayList<>();
    private List<ESLType> connectedEslTypes = new ArrayList<>();

    public ESLProduct() {
        // Needed for jackson
    }

    /**
     * Uses ConfigId 0 as the id, as ESLType's id-less constructor also does.
     */
    public ESLProduct(String name) {
        this(new ConfigId(0), name);
    }

    public ESLProduct(ConfigId id, String name) {
        this.id = id;
        this.name = name;
    }

    @JsonIgnore
    public List<ESLType> getConnectedEslTypesImmutable() {
        // Copies the list on every call, so later additions are not reflected. ImmutableList
        // rejects null elements, so a null entry in the list throws here.
        return new ImmutableList.Builder<ESLType>().addAll(connectedEslTypes).build();
    }

    @JsonIgnore
    public List<ESLModel> getAllModelsImmutable() {
        // Disabled models are filtered out; getAllModelsIncludingDisabled returns the full list.
        ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<ESLModel>();
        for (ESLModel model : allModels) {
            if (! model.isDisabled()) {
                builder.add(model);
            }
        }
        return builder.build();
    }

    @JsonIgnore
    public List<ESLModel> getAllModelsIncludingDisabled() {
        ImmutableList.Builder<ESLModel> builder = new ImmutableList.Builder<ESLModel>();
        builder.addAll(allModels);
        return builder.build();
    }

    public void addEslType(ESLType eslType) {
        eslType.setProduct(this);
        connectedEslTypes.add(eslType);
    }

    public boolean removeEslType(ESLType eslType) {
        // Clears the back reference even when the type was not in the list; the return value tells
        // whether it was removed.
        eslType.setProduct(null);
        return connectedEslTypes.remove(eslType);
    }

    public void addEslModel(ESLModel eslModel) {
        eslModel.setProduct(this);
        allModels.add(eslModel);
    }

    public boolean removeEslModel(ESLModel eslModel) {
        // Only the list changes; the model's product reference stays as it was.
        return allModels.remove(eslModel);
    }

    /**
     * Is the provided model supported by this product?
     * Does not check for enabled.
     */
    public boolean isModelSupported(ConfigId id) {
        // Matches by ConfigId equality and includes disabled models.
        for (ESLModel model : allModels) {
            if (model.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public ESLModel getDefaultModel() {
        // Returns the first flagged model in list order, even a disabled one, or null when none is
        // flagged.
        for (ESLModel model : allModels) {
            if (model.isDefault()) {
                return model;
            }
        }
        return null;
    }

    /**
     * Membership is checked by id, and the flag is set on the list's model with that id as well as
     * on the passed object.
     */
    public void setDefaultModel(ESLModel def) {
        boolean found = false;
        for (ESLModel model : allModels) {
            if (model.getId().equals(def.getId())) {
                found = true;
                break;
            }
        }
        // When no listed model has def's id, this throws before any flag changes.
        if (! found) {
            log.error("E65016 : Unable to set model " + def.getId() + " as default as it is not part of the product: " + id);
            throw new IllegalArgumentException("Unable to set model " + def.getId() + " as default as it is not part of the product: " + id);
        }
        // Flagging only the model with the matching id keeps at most one default among them.
        for (ESLModel model : allModels) {
            model.setDefault(model.getId().equals(def.getId()));
        }
        def.setDefault(true);
    }

    public boolean hasConnectedTypes() {
        return ! connectedEslTypes.isEmpty();
    }

    @JsonIgnore
    public EslDisplayType getDisplayType() {
        // Throws InternalError, a JVM Error type, when no types are connected, so check
        // hasConnectedTypes first. Otherwise the first connected type decides. For example, after
        // adding A then B, A's driver display type is reported.
        if (! hasConnectedTypes()) {
            throw new InternalError("No connected types therefore no display type.");
        }
        ESLType type = connectedEslTypes.get(0);
        return type.getDriverType().getDisplayType();
    }

    @Override
    @JsonIgnore
    public ECEslProductEntry getRemoteObject() {
        // Only id and name reach the remote entry; models and types are left out.
        return new ECEslProductEntry(id, name);
    }

}
