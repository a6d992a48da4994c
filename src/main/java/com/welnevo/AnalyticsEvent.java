/*
 * Models a named, timestamped analytics event with optional key-value attributes and an occurrence
 * count, and serializes lists of such events into a JSON array string. Each event becomes one flat
 * JSON object, with attribute keys placed beside the NAME and TIME keys. Equality and hashing use
 * only the name and attribute array, so events differing only in timestamp or occurrences compare
 * equal.
 */
package com.welnevo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsEvent {
    public String name;
    public EventAttribute[]attributes;
    public long timestamp;
    public int occurrences;

    /**
     * Creates an event with no attributes and zero occurrences, which serializes to just NAME and
     * TIME.
     */
    public AnalyticsEvent(final String name, final long timestamp) {
        this(name, null, timestamp, 0);
    }

    public AnalyticsEvent(final String name, final EventAttribute[] attributes, final long timestamp, final int occurrences) {
        this.name = name;
        this.attributes = attributes;
        this.timestamp = timestamp;
        this.occurrences = occurrences;
    }

    /**
     * A null list gives "[]". A JSONException on one event is logged and that event is still
     * appended, holding the keys put before the failure.
     */
    public static String toJsonArray(List<AnalyticsEvent> eventData) {
        JSONArray eventArray = new JSONArray();
        if (eventData != null) {
            for (AnalyticsEvent event : eventData) {
                JSONObject eventJson = new JSONObject();
                try {
                    eventJson.put("NAME", event.name);
                    eventJson.put("TIME", event.timestamp);
                    EventAttribute[] attributes = event.attributes;
                    if (attributes != null && attributes.length != 0) {
                        for (EventAttribute attribute : attributes) {
                            // Attributes share the object's key space, so an attribute keyed NAME
                            // or TIME overwrites that field and a later duplicate key overwrites
                            // an earlier one; a null value removes the key.
                            eventJson.put(attribute.key, attribute.value);
                        }
                        int occurrences = event.occurrences;
                        // OCCURRENCES is written only for a positive count on an event with at
                        // least one attribute; e.g. occurrences 3 with no attributes writes
                        // nothing.
                        if (occurrences > 0) {
                            eventJson.put("OCCURRENCES", occurrences);
                        }
                    }
                } catch (JSONException ex) {
                    Logger2.logException("Event", ex);
                }
                eventArray.put(eventJson);
            }
        }
        return eventArray.toString();
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AnalyticsEvent)) {
            return false;
        }

        final AnalyticsEvent that = (AnalyticsEvent) o;

        if (!name.equals(that.name)) {
            return false;
        }

        // Compares element-wise through EventAttribute.equals, and two null arrays are equal.
        return Arrays.equals(attributes, that.attributes);
    }

    @Override
    public final int hashCode() {
        int eventHash = name.hashCode();
        return eventHash * 31 + Arrays.hashCode(attributes);
    }

    public static final class EventAttribute {
        public final String key;
        public Object value;

        public EventAttribute(final String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public final boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof EventAttribute)) {
                return false;
            }

            final EventAttribute that = (EventAttribute) o;

            if (!key.equals(that.key)) {
                return false;
            }
            if (value != null) {
                return value.equals(that.value);
            } else {
                return that.value == null;
            }
        }

        @Override
        public final int hashCode() {
            int hashCode = key.hashCode();
            hashCode = 31 * hashCode + (value != null ? value.hashCode() : 0);
            return hashCode;
        }

        @Override
        public final String toString() {
            // Joins key and value with no separator; e.g. key a with value 5 gives a5, and a null
            // value gives anull.
            return key + value;
        }
    }
}
