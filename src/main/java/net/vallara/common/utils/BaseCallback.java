/*
 * An empty class with no fields or methods of its own.
 */
package net.vallara.common.utils;

public class BaseCallback {
}
