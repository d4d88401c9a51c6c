/*
 * Makes the bundle builder available under this package; it adds no members of its own.
 */
package com.tormerio.commons.settings;

import net.vallara.common.utils.BundleBuilder;

public class ParamBundle extends BundleBuilder{}
