/*
 * Makes the base callback type available under this package; it adds no members.
 */
package com.tormerio.commons.settings;

import net.vallara.common.utils.BaseCallback;

public class CommonCallback extends BaseCallback {}
