package ru.sytator.mobile.sytator.utils.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Which alerts an events list shows: those of the included types (any type when none is
 * included), and only bookmarked ones when asked.
 */
public class EventsFilter {
    private final String[] whoTypes;
    private final boolean bookmarked;

    private EventsFilter(String[] whoTypes, boolean bookmarked) {
        this.whoTypes = whoTypes;
        this.bookmarked = bookmarked;
    }

    public String[] getWhoTypesArray() {
        return whoTypes;
    }

    public boolean isBookmarked() {
        return bookmarked;
    }

    public static class Builder {
        private final List<String> whoTypes = new ArrayList<>();
        private boolean bookmarked;

        public Builder includeType(String who) {
            whoTypes.add(who);
            return this;
        }

        public Builder isBookmarked(boolean bookmarked) {
            this.bookmarked = bookmarked;
            return this;
        }

        public EventsFilter build() {
            return new EventsFilter(whoTypes.toArray(new String[0]), bookmarked);
        }
    }
}
