/*
 * Sets up a screen whose RecyclerView shows one plain TextView for each string that
 * getActivityNames returns, which by default is the activity_names array resource. onCreate
 * inflates the layout, attaches a ColumnGridLayoutManager and hands the array to EntryAdapter,
 * which binds each position's string as the view's text. Subclasses can override getActivityNames
 * to supply other entries.
 */
package com.vallanor.bestnasheed2020;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the entries of getActivityNames() in a grid laid out by a ColumnGridLayoutManager, above
 * the banner area R.id.contentAdLayout.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        // The array is fetched once, here. The adapter keeps that reference, so a different result
        // from getActivityNames later on is not picked up.
        recyclerView.setAdapter(new EntryAdapter(getActivityNames()));
    }

    /**
     * The app's activities as class names relative to the package.
     */
    public String[] getActivityNames() {
        return getResources().getStringArray(R.array.activity_names);
    }

    static class EntryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] entries;

        EntryAdapter(String[] entries) {
            this.entries = entries;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps a TextView
            // that is built in code rather than inflated from a layout.
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(entries[position]);
        }

        @Override
        public int getItemCount() {
            return entries.length;
        }
    }
}
