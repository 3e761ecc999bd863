// Stand-in for the ad network's banner size (see BannerAdView): width and height in dp.
package com.yandex.mobile.ads.banner;

public final class AdSize {
    public static final AdSize BANNER_300x250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
