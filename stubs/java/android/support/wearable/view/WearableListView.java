// Stand-in for android.support.wearable.view.WearableListView (Wearable Support Library, not served):
// a vertical list that shows one view per adapter item, rebinds them on notifyDataSetChanged and
// reports a tap on an item to the ClickListener.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A LinearLayout holding one view per item, with no recycling or scrolling of its own, unlike the
 * library's RecyclerView-based list; onTopEmptyRegionClick is never called here, whereas the
 * library calls it for a tap above the first item.
 */
public class WearableListView extends LinearLayout {

    public interface ClickListener {
        void onClick(ViewHolder v);
        void onTopEmptyRegionClick();
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter {
        private WearableListView listView;

        public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(ViewHolder holder, int position);
        public abstract int getItemCount();

        public void notifyDataSetChanged() {
            if (listView != null) {
                listView.bindAll();
            }
        }
    }

    private Adapter adapter;
    private ClickListener clickListener;
    private final List<ViewHolder> holders = new ArrayList<>();

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.listView = this;
        bindAll();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    private void bindAll() {
        while (holders.size() < adapter.getItemCount()) {
            final ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(holder);
                    }
                }
            });
            holders.add(holder);
            addView(holder.itemView);
        }
        for (int i = 0; i < holders.size(); i++) {
            adapter.onBindViewHolder(holders.get(i), i);
        }
    }
}
