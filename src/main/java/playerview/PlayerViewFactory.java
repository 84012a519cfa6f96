/*
 * Builds one PlayerUiPlatformView per Flutter view id, handing it the creation args as a map, the
 * shared messenger and the activity stored here.
 */
package playerview;

import Z6.r_2;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlayerViewFactory extends PlatformViewFactory {
    private final Z6.c_2 messenger;
    /**
     * setActivity must run before create, because the view's constructor reads the activity's base
     * context.
     */
    private Activity activity;

    PlayerViewFactory(Z6.c_2 messenger, View containerView) {
        super(r_2.a_5);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int id, Object args) {
        Map params = (Map) args;
        return new PlayerUiPlatformView(context, id, messenger, params, this.activity);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
