package com.tormerio.commons.settings;

import net.vallara.ads.common.concurrent.MapValues;

public class CommonHandler extends MapValues {}
