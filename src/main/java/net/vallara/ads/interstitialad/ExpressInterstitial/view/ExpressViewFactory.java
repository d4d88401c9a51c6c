/*
 * Builds the on-screen view for an express interstitial: a named effect picks a layout resource,
 * the ad's own content view goes into that layout's content slot, and an optional close button
 * finishes the hosting activity.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import net.vallara.ads.R;
import net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitial;

public class ExpressViewFactory
{
    public enum ExpressEffect
    {
        EXPRESS_1(R.layout.acb_express_interstitial_effect_1), EXPRESS_2(R.layout.acb_express_interstitial_effect_2);

        private int layoutRes;

        ExpressEffect(int layoutRes)
        {
            this.layoutRes = layoutRes;
        }

        public int getLayoutRes()
        {
            return layoutRes;
        }

        private static final HashMap<String, ExpressEffect> BY_NAME = new HashMap<>();

        static
        {
            for (ExpressEffect effect : values())
            {
                // Keys are the lowercased constant names, "express_1" and "express_2", and
                // fromName lowercases its input the same way, so lookup ignores case.
                BY_NAME.put(effect.toString().toLowerCase(Locale.ENGLISH), effect);
            }
        }

        // Unknown names fall back to EXPRESS_1.
        public static ExpressEffect fromName(String name)
        {
            // A null name throws here, "Express_2" resolves to EXPRESS_2, and "fancy" misses and
            // yields EXPRESS_1.
            ExpressEffect effect = BY_NAME.get(name.toLowerCase(Locale.ENGLISH));
            return effect == null ? EXPRESS_1 : effect;
        }
    }

    public static View createView(final Activity activity, ViewGroup root, ExpressEffect effect, final ExpressInterstitial adView)
    {
        // Passing root with attachToRoot false lets root supply layout parameters without
        // attaching, so the caller must add the returned view itself.
        ViewGroup rootView = (ViewGroup) LayoutInflater.from(activity).inflate(effect.getLayoutRes(), root, false);
        // The chosen layout must contain a content_view ViewGroup, or adding the content view
        // fails.
        View contentView = adView.getContent().createView(activity);
        ((ViewGroup) rootView.findViewById(R.id.content_view)).addView(contentView);

        TextView closeBtn = (TextView) rootView.findViewById(R.id.close_btn);
        if (closeBtn != null)
        {
            closeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.finish();
                }
            });
        }

        return rootView;
    }
}
