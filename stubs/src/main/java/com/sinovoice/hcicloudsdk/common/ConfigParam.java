// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of every parameter set: "k=v,k=v". A null value is left out.
 */
public class ConfigParam {

    private final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    public String getStringConfig() {
        StringBuilder config = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (config.length() > 0) {
                config.append(',');
            }
            config.append(param.getKey()).append('=').append(param.getValue());
        }
        return config.toString();
    }

    /**
     * Reads a config string back; a key with an empty value is left out.
     */
    public static Map<String, String> parse(String config) {
        Map<String, String> params = new LinkedHashMap<>();
        if (config != null) {
            for (String pair : config.split(",")) {
                int split = pair.indexOf('=');
                if (split > 0 && split < pair.length() - 1) {
                    params.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
                }
            }
        }
        return params;
    }
}
