// Stand-in for androidx.mediarouter's MediaRouter, which no registry serves here: it knows one stand-in cast device (a remote
// playback route) that records every request it was sent, i.e. what it was asked to show.
package androidx.mediarouter.media;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {

    private static final MediaRouter INSTANCE = new MediaRouter();

    private final RouteInfo defaultRoute = new RouteInfo("Phone", new ArrayList<String>());
    private final RouteInfo castDevice = new RouteInfo("Stand-in cast device", listOf(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK));
    private final List<Callback> callbacks = new ArrayList<>();
    private RouteInfo selected = defaultRoute;

    /**
     * The context is ignored and one shared router is returned, whereas androidx rejects a null
     * context.
     */
    public static MediaRouter getInstance(Context context) {
        return INSTANCE;
    }

    private static List<String> listOf(String category) {
        List<String> list = new ArrayList<>();
        list.add(category);
        return list;
    }

    public List<RouteInfo> getRoutes() {
        List<RouteInfo> routes = new ArrayList<>();
        routes.add(defaultRoute);
        routes.add(castDevice);
        return routes;
    }

    public RouteInfo getSelectedRoute() {
        return selected;
    }

    public RouteInfo getDefaultRoute() {
        return defaultRoute;
    }

    /**
     * The selector is ignored, so every callback hears every selection; androidx filters these
     * events by the selector.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) {
            return;
        }
        RouteInfo old = selected;
        selected = route;
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onRouteUnselected(this, old);
            callback.onRouteSelected(this, route);
        }
    }

    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    public static final class RouteInfo {
        private final String name;
        private final List<String> categories;
        /** The requests the device was sent, oldest first. */
        public final List<Intent> received = new ArrayList<>();

        RouteInfo(String name, List<String> categories) {
            this.name = name;
            this.categories = categories;
        }

        public String getName() {
            return name;
        }

        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : categories) {
                if (selector.hasControlCategory(category)) {
                    return true;
                }
            }
            return false;
        }

        public void sendControlRequest(Intent intent) {
            received.add(intent);
        }
    }
}
