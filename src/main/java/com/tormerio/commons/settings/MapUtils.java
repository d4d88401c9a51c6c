/*
 * Makes the map-value lookup helpers available under this package; it adds no members.
 */
package com.tormerio.commons.settings;

import net.vallara.ads.common.concurrent.MapValues;

public class MapUtils extends MapValues {}
