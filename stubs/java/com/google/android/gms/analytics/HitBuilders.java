// Stand-in for the Google Analytics hit builders (play-services-analytics, not served by the
// registries): they gather the fields of a hit into the map that Tracker.send takes.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<String, String>();

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            fields.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setLabel(String label) {
            // The field keys here are plain names, while the real builders use Measurement
            // Protocol keys such as &el for the label.
            return set("label", label);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder setTransactionId(String transactionId) {
            return set("transactionId", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("affiliation", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("revenue", Double.toString(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("tax", Double.toString(tax));
        }
    }
}
