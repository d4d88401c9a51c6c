/*
 * Makes the provider caller available under this package; it adds no members.
 */
package com.tormerio.commons.settings;

import net.vallara.common.utils.ProviderCaller;

public class ProviderUtils extends ProviderCaller {}
