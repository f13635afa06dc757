// Stand-in for OpenIAB's SkuDetails (org.onepf.oms.appstore.googleUtils), which no registry serves.
// One product of the store, read from its JSON description (productId, title, price, description).
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String itemType;
    private final String sku;
    private final String title;
    private final String price;
    private final String description;
    private final String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        this.sku = o.optString("productId");
        this.title = o.optString("title");
        this.price = o.optString("price");
        this.description = o.optString("description");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
