// Stand-in for Google Play services Nearby Messages (play-services-nearby, not served by the
// Maven registry): how and for what a subscription scans.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    final Strategy strategy;
    final MessageFilter filter;

    SubscribeOptions(Strategy strategy, MessageFilter filter) {
        this.strategy = strategy;
        this.filter = filter;
    }

    public static class Builder {
        private Strategy strategy;
        private MessageFilter filter;

        public Builder() {
        }

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(strategy, filter);
        }
    }
}
