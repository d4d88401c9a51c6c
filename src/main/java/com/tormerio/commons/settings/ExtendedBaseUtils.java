package com.tormerio.commons.settings;

import net.vallara.common.utils.ProviderCaller;

public class ExtendedBaseUtils extends ProviderCaller {}
