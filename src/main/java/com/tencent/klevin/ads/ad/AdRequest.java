/*
 * Base of every ad request: it holds the position id and ad count set through a self-typed
 * builder, and each subclass names its format through getAdType.
 */
package com.tencent.klevin.ads.ad;

import com.tencent.klevin.ad.impl.AdType;

/**
 * 广告请求：广告位与数量
 */
public abstract class AdRequest {

    private final long posId;
    private final int adCount;

    protected AdRequest(Builder<?> builder) {
        this.posId = builder.posId;
        this.adCount = builder.adCount;
    }

    public long getPosId() {
        return posId;
    }

    public int getAdCount() {
        return adCount;
    }

    public abstract AdType getAdType();

    /**
     * Each subclass passes itself as B, so the unchecked cast to B holds and chains such as
     * setPosId(...).build() keep the subclass builder type. The defaults are position 0 and one
     * ad.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private long posId;
        private int adCount = 1;

        public B setPosId(long posId) {
            this.posId = posId;
            return (B) this;
        }

        public B setAdCount(int adCount) {
            this.adCount = adCount;
            return (B) this;
        }
    }
}
