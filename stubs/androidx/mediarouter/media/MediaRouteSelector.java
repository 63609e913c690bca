// Stand-in for androidx.mediarouter's MediaRouteSelector, which no registry serves here: the control categories a route must offer.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {

    private final List<String> categories;

    private MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public boolean hasControlCategory(String category) {
        return categories.contains(category);
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        /**
         * Unlike androidx, which rejects null and skips repeats, this accepts both.
         */
        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
