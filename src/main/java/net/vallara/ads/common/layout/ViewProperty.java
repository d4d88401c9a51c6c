package net.vallara.ads.common.layout;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One attribute of a view node, written as {"name": "textSize", "value": 14}.
 * File values (images, fonts) are paths under the theme's resource locator.
 */
class ViewProperty {

    private ResourceLocator locator;
    private String name;
    private Object value;

    ViewProperty(ResourceLocator locator, JSONObject property) {
        this.locator = locator;
        this.name = property.optString("name");
        this.value = property.opt("value");
    }

    boolean isValid() {
        return !TextUtils.isEmpty(name) && value != null && value != JSONObject.NULL;
    }

    String getName() {
        return name;
    }

    Object getValue() {
        return value;
    }

    ResourceLocator getResource() {
        return ResourceLocator.resolve(locator, String.valueOf(value));
    }

    @Override
    public String toString() {
        return name + " = " + value;
    }
}
