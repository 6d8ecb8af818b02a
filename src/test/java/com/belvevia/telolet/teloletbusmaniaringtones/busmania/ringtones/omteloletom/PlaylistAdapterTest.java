/*
 * Checks that PlaylistAdapter binds a Playlist built from the Audio111290 resource arrays into
 * rows of the given layout. A tap on a row must reach ItemClickListener with that row's position,
 * while a long press must open a context menu through ContextMenuListener with its position. The
 * RecyclerView is measured and laid out by hand at 480 by 800 so that rows exist as children
 * without a real window.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsShowTracksAndReportTapsAndLongPresses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        // Reuses PlaylistTest's asset folder so the playlist's tracks resolve against the bundled
        // files.
        builder.path = PlaylistTest.PATH;
        Playlist playlist = builder.fromResources(activity, R.array.Audio111290_track_files,
                R.array.Audio111290_track_titles, R.array.Audio111290_track_descriptions,
                R.array.Audio111290_track_types).build();
        final List<Integer> taps = new ArrayList<>();
        final List<Integer> menus = new ArrayList<>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                taps.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // The long press must hand over a real menu, not null.
                assertNotNull(menu);
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio111290));
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // All three tracks fit in 800 pixels, so each child index equals its adapter position.
        assertEquals(3, recycler.getChildCount());
        assertEquals("High telolet",
                ((TextView) recycler.getChildAt(2).findViewById(R.id.audio_row_title)).getText().toString());
        recycler.getChildAt(1).performClick();
        recycler.getChildAt(2).performLongClick();
        // Only the tap is reported as a tap and only the long press as a menu, each with its own
        // row's position.
        assertEquals("[1]", taps.toString());
        assertEquals("[2]", menus.toString());
    }
}
