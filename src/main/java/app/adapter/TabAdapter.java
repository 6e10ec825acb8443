/*
 * Shows ResourceContent names as tabs in a RecyclerView and highlights the tab whose name equals
 * that of selectedItem. Each row's container is sized as a spacer, with a different width on the
 * first tab. Taps report the position to an optional ItemClickListener. setSelectedItem must be
 * called before the first bind, and a later change takes effect only after the caller notifies the
 * adapter, because this setter does not.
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
import app.util.DensityUtils;
import com.dortatro.cain.R;

public class TabAdapter extends RecyclerView.Adapter<TabAdapter.TabViewHolder> {

    public Context context;
    public List<ResourceContent> items;
    /**
     * Compared by name in onBindViewHolder, so it need not be the same instance as any entry in
     * items.
     */
    public ResourceContent selectedItem;
    public ItemClickListener listener;

    public TabAdapter(Context context, List<ResourceContent> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedItem(ResourceContent selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TabViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_tab, null);
        return new TabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TabViewHolder viewHolder, int position) {
        viewHolder.setIsRecyclable(false);
        viewHolder.title.setText(items.get(position).getName());
        // Matching uses name equality, so every tab sharing the selected name is highlighted. A
        // null selectedItem makes the getName call here throw.
        if (items.get(position).getName().equals(selectedItem.getName())) {
            viewHolder.title.setTextColor(Color.parseColor("#419DF8"));
            viewHolder.title.setBackgroundResource(R.drawable.tab_radio_button_head_bg_g);
        }

        viewHolder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The callback gets only the index. Highlighting another tab needs
                    // setSelectedItem plus a notify from the caller.
                    listener.onItemClick(position);
                }
            }
        });

        // The first tab gets a wider leading spacer than the others
        ViewGroup.LayoutParams params = viewHolder.container.getLayoutParams();
        if (position == 0) {
            params.width = DensityUtils.dp2px(context, 15.0F);
        } else {
            params.width = DensityUtils.dp2px(context, 3.0F);
        }
        // Setting the params back on the view makes it lay out again with the new width.
        viewHolder.container.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class TabViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public View container;

        public TabViewHolder(@NonNull View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            title = itemView.findViewById(2131230960);
        }
    }
}
