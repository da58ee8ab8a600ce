package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.material.navigation.NavigationView;
import com.jalrovan.worldstockmarket.gf.R;

import java.util.Arrays;
import java.util.List;

import net.WHeader;
import net.WatchUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchEditActivityTest {

    @Test
    public void drawerEditMarkRemovesStockAndSavesOnBack() {
        Context app = RuntimeEnvironment.getApplication();
        WatchUtils.saveAllWHeaders(app, Arrays.asList(
                new WHeader("Tech", "[\"NASDAQ%3AGOOGL\"]"),
                new WHeader("Mine", "[\"NASDAQ%3AGOOGL\",\"NYSE%3AIBM\"]")));

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        NavigationView nav = main.findViewById(R.id.nav_view);
        ViewGroup lists = nav.getHeaderView(0).findViewById(R.id.nav_header_list_view_llframe);
        lists.getChildAt(1).findViewById(R.id.nav_header_list_item_edit).performClick();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;

        ActivityController<WatchEditActivity> edit = Robolectric.buildActivity(WatchEditActivity.class, started).setup();
        edit.get().onRemove(0);
        edit.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(edit.get().isFinishing());
        edit.pause().stop().destroy();

        List<WHeader> saved = WatchUtils.getAllWHeaders(app);
        assertEquals("[\"NYSE%3AIBM\"]", saved.get(1).getData());
        assertEquals("[\"NASDAQ%3AGOOGL\"]", saved.get(0).getData());
    }
}
