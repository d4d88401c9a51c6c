package com.tormerio.commons.settings;

import net.vallara.common.utils.ConfigUtils;

public class CommonHandler extends ConfigUtils {}
