/*
 * Builds view trees from JSON layout descriptions with ViewBuilder and checks the views bound into
 * Holder. build parses the JSON with an asset ResourceLocator, builds it under a FrameLayout
 * parent and passes Holder.class, and the tests then read the holder from the root view's tag. The
 * tests cover constraint placement and property values, unknown widgets and invalid values left
 * out or ignored, and a node with no properties list.
 */
package net.vallara.ads.common.layout;

import android.app.Application;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewBuilderTest {

    public static class Holder {
        @FieldBinding("title")
        public TextView title;
        @FieldBinding("icon")
        public ImageView icon;
    }

    private static View build(String json) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // org.json accepts the single-quoted strings the tests use.
        ViewBuilder builder = ViewBuilder.parse(app, new ResourceLocator(ResourceLocator.ResourceSource.ASSETS, "theme"), new JSONObject(json));
        return builder.build(app, new FrameLayout(app), Holder.class);
    }

    @Test
    public void buildsConstrainedViewsAndBindsHolder() throws Exception {
        View root = build("{'widget':'ConstraintLayout','properties':[{'name':'layout_height','value':'match_parent'}],'views':["
                + "{'widget':'TextView','properties':[{'name':'key','value':'title'},{'name':'textColor','value':'#ff0000'},"
                + "{'name':'layout_height','value':20},{'name':'layout_constraintTop_toTopOf','value':'parent'}]},"
                + "{'widget':'ImageView','properties':[{'name':'key','value':'icon'},{'name':'scaleType','value':'centerCrop'},"
                + "{'name':'layout_constraintTop_toBottomOf','value':'title'}]}]}");
        // An exact 300 by 300 measure and layout gives the constraint layout real positions to
        // check.
        root.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 300, 300);

        Holder holder = (Holder) root.getTag();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, root.getLayoutParams().height);
        // "#ff0000" has no alpha digits, so the colour comes out fully opaque as 0xffff0000.
        assertEquals(0xffff0000, holder.title.getCurrentTextColor());
        assertEquals(ImageView.ScaleType.CENTER_CROP, holder.icon.getScaleType());
        // The title is held to the parent's top and is 20 high, so its bottom is 20 and the icon,
        // held below it, starts there.
        assertEquals(20, holder.title.getBottom());
        assertEquals(holder.title.getBottom(), holder.icon.getTop());
    }

    @Test
    public void skipsUnknownWidgetsAndBadProperties() throws Exception {
        View root = build("{'widget':'ConstraintLayout','properties':[],'views':["
                + "{'widget':'NoSuchView','properties':[{'name':'layout_constraintTop_toTopOf','value':'parent'}]},"
                + "{'widget':'TextView','properties':[{'name':'key','value':'title'},{'name':'src','value':'a.png'},"
                + "{'name':'textColor','value':'reddish'},{'name':'textSize','value':'big'},{'name':'text','value':'Ad'}]},"
                + "{'widget':'ImageView','properties':[{'name':'key','value':'icon'},{'name':'scaleType','value':'sideways'},"
                + "{'name':'src','value':'missing.png'},{'name':'layout_constraintTop_toBottomOf','value':'nothing'}]}]}");

        Holder holder = (Holder) root.getTag();
        TextView plain = new TextView(root.getContext());
        // The NoSuchView node is left out, which leaves the TextView and the ImageView.
        assertEquals(2, ((ViewGroup) root).getChildCount());
        assertEquals("Ad", holder.title.getText().toString());
        // An unreadable colour and text size leave the defaults a plain TextView has.
        assertEquals(plain.getCurrentTextColor(), holder.title.getCurrentTextColor());
        assertEquals(plain.getTextSize(), holder.title.getTextSize(), 0f);
        // The unknown scale type leaves ImageView's default FIT_CENTER in place.
        assertEquals(ImageView.ScaleType.FIT_CENTER, holder.icon.getScaleType());
        assertNull(holder.icon.getDrawable());
        // A constraint naming a key that no view has leaves topToBottom UNSET.
        assertEquals(ConstraintLayout.LayoutParams.UNSET, ((ConstraintLayout.LayoutParams) holder.icon.getLayoutParams()).topToBottom);
    }

    @Test
    public void keepsTheChildrenOfANodeWithoutProperties() throws Exception {
        // The root node has no properties key at all, but its views list must still be built.
        View root = build("{'widget':'FrameLayout','views':["
                + "{'widget':'TextView','properties':[{'name':'key','value':'title'},{'name':'text','value':'Ad'}]}]}");

        assertEquals(1, ((ViewGroup) root).getChildCount());
        assertEquals("Ad", ((Holder) root.getTag()).title.getText().toString());
    }
}
