// Stand-in (Robolectric shadow) for Robolectric's own ShadowTabHost, which keeps tabs in a list and
// never puts their indicators into the TabWidget: with no methods of their own, android.widget.TabHost
// and its TabSpec run as on a phone.
package host.widget;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
