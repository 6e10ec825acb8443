/*
 * Binds a list of ComicContent names into chip rows inflated from item_chip, reusing
 * SelectableTabAdapter's SelectableTabViewHolder and its title view. The row whose position equals
 * selectedPosition is drawn in blue over the tab_bg background. setSelect moves that mark and
 * rebinds every row. Taps pass the row's bind-time position to the ItemClickListener set with
 * setOnItemClickListener, and do nothing while none is set.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.comic.model.ComicContent;
import com.dortatro.cain.R;

import java.util.List;

public class ChipListAdapter extends RecyclerView.Adapter<SelectableTabAdapter.SelectableTabViewHolder> {
    public Context context;
    public List<ComicContent> items;
    /**
     * Starts at the value given to the constructor; for example, passing 2 highlights the third
     * chip.
     */
    public int selectedPosition = 0;
    public ItemClickListener itemClickListener;

    public ChipListAdapter(Context context, List<ComicContent> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setSelect(int pos) {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public SelectableTabAdapter.SelectableTabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_chip, null);
        return new SelectableTabAdapter.SelectableTabViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectableTabAdapter.SelectableTabViewHolder holder, final int position) {
        holder.setIsRecyclable(false);
        holder.title.setText(items.get(position).getName());
        if (position == -1) {
        } else {
            // Only the matching row is restyled here; every other row keeps the look item_chip
            // inflates with.
            if (position == selectedPosition) {
                holder.title.setTextColor(Color.parseColor("#419DF8"));
                holder.title.setBackgroundResource(R.drawable.tab_bg);
            }
        }
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }
}
