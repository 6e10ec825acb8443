/*
 * Shows ResourceContent names as tabs in a RecyclerView and highlights the tab at selectedPosition
 * with blue text and a drawable background. A tap reports its position to an optional
 * ItemClickListener but does not move the highlight. The caller moves it with setSelect, which
 * triggers a rebind of every row.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import app.comic.model.ResourceContent;
import com.dortatro.cain.R;

public class SelectableTabAdapter extends RecyclerView.Adapter<SelectableTabAdapter.SelectableTabViewHolder> {

    public Context context;
    public List<ResourceContent> items;
    public ItemClickListener listener;

    /**
     * Index of the highlighted tab. A value outside the list, such as -1, highlights no tab.
     */
    public int selectedPosition = 0;

    public SelectableTabAdapter(Context context, List<ResourceContent> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged rebinds all rows, so the previously highlighted tab is bound again as
     * well.
     */
    public void setSelect(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SelectableTabAdapter.SelectableTabViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tab_selectable, null);
        return new SelectableTabAdapter.SelectableTabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableTabAdapter.SelectableTabViewHolder viewHolder, int position) {
        viewHolder.setIsRecyclable(false);
        viewHolder.title.setText(items.get(position).getName());
        // Only the selected row gets styled, and no branch sets the unselected look, so unselected
        // rows keep the inflated layout's own text color and background. Example: setSelect(2)
        // highlights the third tab, while setSelect(-1) highlights none, because a bound position
        // is never -1.
        if (position != -1 && position == selectedPosition) {
            viewHolder.title.setTextColor(Color.parseColor("#419DF8"));
            viewHolder.title.setBackgroundResource(R.drawable.tab_radio_button_head_bg_g);
        }

        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Only the index is reported; moving the highlight to the tapped tab is left
                    // to the caller through setSelect.
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SelectableTabViewHolder extends RecyclerView.ViewHolder {

        public TextView title;

        public SelectableTabViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(2131230962);
        }
    }
}
