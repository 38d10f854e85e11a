/*
 * Binds a fixed list of six presets for a WearableListView, each row with a numbered icon from
 * ICONS and either the preset name or, when unset, the upper-cased default name dimmed to 60%
 * opacity. The selected row is drawn inverted, on white with text and icon in the set color at
 * full alpha. Callers fill mPresetNames directly and pass setSelected a 1-based preset number;
 * setSelected and setColor both rebind every row.
 */
package com.tellalin.soundtouch.nuremberg.wear;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalin.soundtouch.R;

public class PresetListAdapter extends WearableListView.Adapter {
    private Context mContext;
    /**
     * Indexed by 0-based position, so it must hold an entry for each of getItemCount's six rows.
     */
    public static final int[] ICONS = {R.drawable.preset_1, R.drawable.preset_2, R.drawable.preset_3, R.drawable.preset_4, R.drawable.preset_5, R.drawable.preset_6};
    private int color = 0;
    public String[] mPresetNames;
    public String defaultName;
    public int selected = -1;

    public PresetListAdapter(Context context, String defName) {
        mPresetNames = new String[6];
        mContext = context;
        for(int i = 0; i < 6; i++){
            mPresetNames[i] = null;
        }

        // A null default becomes the placeholder text.
        defName = defName == null ? "NOT SET" : defName;
        defaultName = defName.toUpperCase();
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PresetViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_preset, null));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {
        PresetViewHolder presetViewHolder = (PresetViewHolder) holder;
        presetViewHolder.icon.setImageResource(ICONS[position]);
        if(mPresetNames[position] == null) {
            presetViewHolder.text.setText(defaultName);
            presetViewHolder.icon.setAlpha(0.6f);
            presetViewHolder.text.setAlpha(0.6f);
        } else {
            presetViewHolder.text.setText(mPresetNames[position]);
            presetViewHolder.icon.setAlpha(1.0f);
            presetViewHolder.text.setAlpha(1.0f);
        }
        // The holder keeps the 1-based preset number, position 0 being preset 1.
        presetViewHolder.presetNum = position + 1;
        if(selected == position) {
            presetViewHolder.layout.setBackgroundColor(0xFFFFFFFF);
            // OR with 0xFF000000 forces full alpha, e.g. color 0x336699 becomes 0xFF336699.
            presetViewHolder.text.setTextColor(0xFF000000 | color);
            presetViewHolder.icon.setColorFilter(0xFF000000 | color);
        } else {
            presetViewHolder.layout.setBackgroundColor(0x00000000);
            presetViewHolder.text.setTextColor(0xFFFFFFFF);
            presetViewHolder.icon.setColorFilter(0xFFFFFFFF);
        }
    }

    public void setSelected(int select){
        // Converts the 1-based preset to a position; 0 gives -1, which matches no row and clears
        // the highlight.
        selected = select - 1;
        notifyDataSetChanged();
    }

    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return 6;
    }

    public static class PresetViewHolder extends WearableListView.ViewHolder {
        int presetNum;
        PresetListItemLayout layout;
        ImageView icon;
        TextView text;
        public PresetViewHolder(View view) {
            super(view);
            layout = view.findViewById(R.id.preset_layout);
            icon = view.findViewById(R.id.icon);
            text = view.findViewById(R.id.name);
        }
    }
}
