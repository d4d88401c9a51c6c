/*
 * Contract for bidding adapters: a price, a listener and a start call.
 */
package net.vallara.ads.base;

/**
 * 竞价 adapter:先竞价取得价格,再按价格排队加载
 */
public interface BidAdapter {
    double getPrice();

    void setListener(AdapterListener listener);

    void startBidding();
}
