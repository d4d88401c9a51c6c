package net.vallara.ads.interstitialad.NativeInterstitial.UI;

/**
 * 原生插屏的展示界面(InterstitialAdManager 按 placement 和样式保存)
 */
public class NativeInterstitialView {
}
