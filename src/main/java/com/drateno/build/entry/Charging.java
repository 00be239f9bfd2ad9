/*
 * Data holder for one product the game sells: its id, name and description, its price as display
 * text and as a raw value with a currency, a coin amount, a repeat flag, and a list of Fid pairs
 * giving the product's fid in each channel. The class holds no logic.
 */
package com.drateno.build.entry;

import java.util.List;

/**
 * One charging point (in-app product) of the game, with its per-channel fids.
 */
public class Charging {
    private String productId;
    private String name;
    private String desc;
    /**
     * Display text as shown to players; price is the raw value.
     */
    private String priceDisplay;
    /**
     * Every amount is a string, so no parsing or rounding happens in this class.
     */
    private String price;
    private String currency;
    private String coin;
    /**
     * A string flag, not a boolean; its values are not checked here.
     */
    private String isRepeated;
    /**
     * Despite its name, each element is a code/value Fid pair, not a channel object.
     */
    private List<Fid> channels;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getPriceDisplay() { return priceDisplay; }
    public void setPriceDisplay(String priceDisplay) { this.priceDisplay = priceDisplay; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
    public String getCoin() { return coin; }
    public void setCoin(String coin) { this.coin = coin; }
    public String getIsRepeated() { return isRepeated; }
    public void setIsRepeated(String isRepeated) { this.isRepeated = isRepeated; }
    public List<Fid> getChannels() { return channels; }
    public void setChannels(List<Fid> channels) { this.channels = channels; }

    /**
     * code picks the channel and value holds the product's fid there.
     */
    public static class Fid {
        private String code;
        private String value;

        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getValue() { return value; }
        public void setValue(String value) { this.value = value; }
    }
}
