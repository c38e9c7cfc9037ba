/*
 * Holds the configuration for one geo provider. The GeoProvider enum picks the provider, and
 * separate groups of fields hold the string settings and the integer-keyed GeoMappingPoints maps
 * for INSITEO, SENIONLAB and POLESTAR. It is a mutable, Serializable bean that can be built in two
 * ways: the no-arg constructor followed by setters, or the all-arguments constructor, whose
 * @ConstructorProperties names let bean-aware tools bind named properties to its parameters.
 * Nothing ties the chosen provider to which field groups are filled, so callers must read the
 * group that matches getProvider().
 */
package se.tortevio.basesupport.pojo.geo;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Map;

import se.tortevio.esl.geo.upgrade.pojo.GeoMappingPoints;

public class GeoProviderSettings implements Serializable{
    /**
     * Changing this fixed value makes instances that were serialized earlier fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID=1L;
    private GeoProvider provider;
    private String insiteoServerType;
    private String insiteoApiKey;
    private String insiteoSiteId;
    /**
     * The integer keys are whatever callers put in. Each value groups three GeoMappingPoint pairs,
     * the same shape used by GeoTransformation.
     */
    private Map<Integer,GeoMappingPoints> insiteoMappingPoints;
    private String senionLabCustomerId;
    private String senionLabMapKey;
    private Map<Integer,GeoMappingPoints> senionLabMappingPoints;
    private String poleStarApiKey;
    private Map<Integer,GeoMappingPoints> poleStarMappingPoints;
    /**
     * The names here are matched to the constructor parameters by position. Reordering or renaming
     * a parameter without updating this list binds values to the wrong fields.
     */
    @ConstructorProperties({"provider","insiteoServerType","insiteoApiKey","insiteoSiteId","insiteoMappingPoints","senionLabCustomerId","senionLabMapKey","senionLabMappingPoints","poleStarApiKey","poleStarMappingPoints"})
    public GeoProviderSettings(GeoProvider provider, String insiteoServerType, String insiteoApiKey, String insiteoSiteId,
                               Map<Integer,GeoMappingPoints> insiteoMappingPoints, String senionLabCustomerId, String senionLabMapKey,
                               Map<Integer,GeoMappingPoints> senionLabMappingPoints, String poleStarApiKey, Map<Integer,GeoMappingPoints> poleStarMappingPoints) {
        // Values are stored as given, with no null checks. The maps are kept by reference, so
        // later changes made by the caller show through the getters.
        this.provider = provider;
        this.insiteoServerType = insiteoServerType;
        this.insiteoApiKey = insiteoApiKey;
        this.insiteoSiteId = insiteoSiteId;
        this.insiteoMappingPoints = insiteoMappingPoints;
        this.senionLabCustomerId = senionLabCustomerId;
        this.senionLabMapKey = senionLabMapKey;
        this.senionLabMappingPoints = senionLabMappingPoints;
        this.poleStarApiKey = poleStarApiKey;
        this.poleStarMappingPoints = poleStarMappingPoints;
    }
    /**
     * Leaves every field null, including provider, until setters fill them in.
     */
    public GeoProviderSettings(){
    }
    public GeoProvider getProvider(){
        return this.provider;
    }
    public String getInsiteoServerType(){
        return this.insiteoServerType;
    }
    public String getInsiteoApiKey(){
        return this.insiteoApiKey;
    }
    public String getInsiteoSiteId(){
        return this.insiteoSiteId;
    }
    public Map<Integer, GeoMappingPoints> getInsiteoMappingPoints(){
        return this.insiteoMappingPoints;
    }
    public String getSenionLabCustomerId(){
        return this.senionLabCustomerId;
    }
    public String getSenionLabMapKey(){
        return this.senionLabMapKey;
    }
    public Map<Integer, GeoMappingPoints> getSenionLabMappingPoints(){
        return this.senionLabMappingPoints;
    }
    public String getPoleStarApiKey(){
        return this.poleStarApiKey;
    }
    public Map<Integer, GeoMappingPoints> getPoleStarMappingPoints(){
        return this.poleStarMappingPoints;
    }
    public void setProvider(GeoProvider provider){
        this.provider = provider;
    }
    public void setInsiteoServerType(String insiteoServerType){
        this.insiteoServerType = insiteoServerType;
    }
    public void setInsiteoApiKey(String insiteoApiKey){
        this.insiteoApiKey = insiteoApiKey;
    }
    public void setInsiteoSiteId(String insiteoSiteId){
        this.insiteoSiteId = insiteoSiteId;
    }
    public void setInsiteoMappingPoints(Map<Integer, GeoMappingPoints> insiteoMappingPoints){
        this.insiteoMappingPoints = insiteoMappingPoints;
    }
    public void setSenionLabCustomerId(String senionLabCustomerId){
        this.senionLabCustomerId = senionLabCustomerId;
    }
    public void setSenionLabMapKey(String senionLabMapKey){
        this.senionLabMapKey = senionLabMapKey;
    }
    public void setSenionLabMappingPoints(Map<Integer, GeoMappingPoints> senionLabMappingPoints){
        this.senionLabMappingPoints = senionLabMappingPoints;
    }
    public void setPoleStarApiKey(String poleStarApiKey){
        this.poleStarApiKey = poleStarApiKey;
    }
    public void setPoleStarMappingPoints(Map<Integer, GeoMappingPoints> poleStarMappingPoints){
        this.poleStarMappingPoints = poleStarMappingPoints;
    }
    
    /**
     * DEMO is the only constant with no settings fields in this class. Nested enums are implicitly
     * static, so that modifier changes nothing.
     */
    public static enum GeoProvider {
        INSITEO, SENIONLAB, POLESTAR, DEMO;
    }
}
