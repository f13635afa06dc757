// Stand-in for OpenIAB's Inventory (org.onepf.oms.appstore.googleUtils), which no registry serves.
// The products the store offers, by SKU. Billing answers unpaid: an inventory holds no purchases.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, SkuDetails> skuMap = new HashMap<>();

    public Map<String, SkuDetails> getSkuMap() {
        return skuMap;
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }
}
