// Stand-in for the analytics SDK's ecommerce Product (not served).
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
    /**
     * Values go straight into this map; unlike the SDK's Product, this stub has no setters such as
     * setId or setName.
     */
    public final Map<String, String> values = new HashMap<>();

    public Map<String, String> toMap(String prefix) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            map.put(prefix + entry.getKey(), entry.getValue());
        }
        return map;
    }
}
