package org.tortera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppMenuAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MenuModel folder = new MenuModel("Sales", "", true, true, "");
    private final MenuModel link = new MenuModel("Home", "", true, false, "home.jmo");
    private final List<MenuModel> headers = Arrays.asList(folder, link);
    private final HashMap<MenuModel, List<MenuModel>> children = new HashMap<>(Collections.singletonMap(
            folder, Collections.singletonList(new MenuModel("Orders", "", false, false, "orders.jmo"))));

    private int color(String name) {
        return context.getResources().getColor(context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    @Test
    public void aHeaderWithoutAnEntryInTheMapHasNoChildren() {
        AppMenuAdapter adapter = new AppMenuAdapter(context, headers, children, "Arrow", "PRODUCT");
        assertEquals(1, adapter.getChildrenCount(0));
        assertEquals(0, adapter.getChildrenCount(1));
    }

    @Test
    public void productRowsGetTheirColoursAndTheChildRowOneDivider() {
        AppMenuAdapter adapter = new AppMenuAdapter(context, headers, children, "Arrow", "PRODUCT");
        FrameLayout parent = new FrameLayout(context);
        LinearLayout group = (LinearLayout) adapter.getGroupView(0, true, null, parent);
        assertEquals("Sales", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals(color("menuBackgound"), ((ColorDrawable) group.getBackground()).getColor());

        LinearLayout child = (LinearLayout) adapter.getChildView(0, 0, true, null, parent);
        TextView label = (TextView) child.getChildAt(0);
        assertEquals("Orders", label.getText().toString());
        assertEquals(color("menuTitle"), label.getCurrentTextColor());
        assertEquals(2, child.getChildCount());
        adapter.getChildView(0, 0, true, child, parent);
        assertEquals(2, child.getChildCount());
    }

    @Test
    public void webRowsUseTheTitleColour() {
        AppMenuAdapter adapter = new AppMenuAdapter(context, headers, children, "Arrow", "WEB");
        FrameLayout parent = new FrameLayout(context);
        TextView group = (TextView) ((LinearLayout) adapter.getGroupView(1, false, null, parent)).getChildAt(0);
        assertEquals("Home", group.getText().toString());
        assertEquals(color("colorTitle"), group.getCurrentTextColor());
        LinearLayout child = (LinearLayout) adapter.getChildView(0, 0, true, null, parent);
        assertEquals(1, child.getChildCount());
        assertEquals(color("colorTitle"), ((TextView) child.getChildAt(0)).getCurrentTextColor());
    }
}
