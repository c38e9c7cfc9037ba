/*
 * Exposes the global parameters held by the server property service as a key-to-value map and as a
 * list of names sorted in natural string order, under the Spring bean name GlobalParameterFactory.
 * Both methods read from the service again on every call, and the names method builds the whole
 * map first and then sorts its keys.
 */
package se.tortevio.global;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;

@Component("GlobalParameterFactory")
public class ServerGlobalParameterFactory implements GlobalParameterFactory {

    @Autowired
    private ServerPropertyServiceInternal serverProperty;

    @Override
    public Map<String,String> getGlobalParameterMap() {
        List<GlobalParameter> globalParameters = serverProperty.getAllGlobalParameters();
        Map<String,String> globalParameterMap = new HashMap<>();
        for(GlobalParameter globalParameter : globalParameters) {
            // If two entries share a key, the later one replaces the earlier one in the HashMap.
            globalParameterMap.put(globalParameter.getKey(),globalParameter.getValue());
        }

        return globalParameterMap;
    }

    @Override
    public List<String> getGlobalParameterNames() {

        List<String> names = new ArrayList<>(getGlobalParameterMap().keySet());

        Collections.sort(names);

        return names;
    }

}
