/*
 * Robolectric tests check two behaviours. First, a DetachingRecyclerView keeps its adapter while
 * it is attached to an activity, and has no adapter once it is removed from its parent. Second,
 * the Glide instance built for Host.context() reports PREFER_ARGB_8888 as its decode format.
 */
package com.mivorio.dev230101.app214349;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideAccess;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void v1_adapterIsDroppedOnceRemovedFromTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute-set constructor is only checked to build; the rest of the test uses the
        // one-argument constructor.
        assertNotNull(new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build()));
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setLayoutManager(new LinearLayoutManager(activity));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Setting the view as content attaches it to the activity's window, so the adapter must
        // still be present afterwards.
        activity.setContentView(view);
        assertNotNull(view.getAdapter());
        ((ViewGroup) view.getParent()).removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void g1_glideFindsTheModuleAndDecodesArgb8888() {
        try {
            assertEquals(DecodeFormat.PREFER_ARGB_8888, GlideAccess.decodeFormat(Glide.get(Host.context())));
        } finally {
            // Running in finally means teardown happens even when the assertion fails.
            GlideAccess.tearDown();
        }
    }
}
