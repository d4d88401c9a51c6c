package net.vallara.ads.base;

/**
 * 竞价结果的监听
 */
public interface AdapterListener {
}
