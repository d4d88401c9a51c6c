package net.vallara.ads.common.concurrent;

/**
 * A base data type for broadcast events.
 */
public class Payload {
}
