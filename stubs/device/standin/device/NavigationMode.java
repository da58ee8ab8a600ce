// Part of the device stand-in: the phone's system navigation setting, gestures or the three buttons,
// as the system integer config_navBarInteractionMode reports it (0 three buttons, 2 gestures).
package standin.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// named in robolectric.properties; set by the step "navigation gesture|buttons"
@Implements(Resources.class)
public class NavigationMode extends ShadowResources {
    static boolean gesture;
    private static int id;

    @RealObject private Resources real;

    @Implementation
    protected int getInteger(int resId) {
        if (id == 0) id = Resources.getSystem().getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (resId == id) return gesture ? 2 : 0;
        return reflector(Real.class, real).getInteger(resId);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        int getInteger(int resId);
    }
}
