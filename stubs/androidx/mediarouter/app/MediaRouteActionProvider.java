// Stand-in for androidx.mediarouter's MediaRouteActionProvider, which no registry serves here: a route button that connects to
// the first route matching its selector, or back to the phone when a route is already selected.
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ActionProvider;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteActionProvider extends ActionProvider {

    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        Button button = new Button(getContext());
        button.setText("Cast");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformDefaultAction();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        MediaRouter router = MediaRouter.getInstance(getContext());
        if (router.getSelectedRoute() != router.getDefaultRoute()) {
            router.selectRoute(router.getDefaultRoute());
            return true;
        }
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (selector != null && route.matchesSelector(selector)) {
                router.selectRoute(route);
                return true;
            }
        }
        return false;
    }
}
