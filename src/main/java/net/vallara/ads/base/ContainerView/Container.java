package net.vallara.ads.base.ContainerView;

/**
 * 插屏广告的容器(InterstitialAdManager 按 key 保存)
 */
public class Container {
}
