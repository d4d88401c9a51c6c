/*
 * Makes the base logger available under this package; all behaviour is inherited.
 */
package com.tormerio.commons.settings;

import net.vallara.common.utils.AppLogger;

public class Logger extends AppLogger {}
