/*
 * Shows an array of strings as rows inflated from item_title, one label per entry. The entry at
 * selectedPosition is drawn in blue. The rest are white or black depending on whiteText, which has
 * no effect until the next bind because setWhiteText does not notify. setSelect moves the
 * highlight and rebinds every row. Taps pass the bind-time position to the ItemClickListener set
 * with setOnItemClickListener.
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

import com.dortatro.cain.R;

public class TextListAdapter extends RecyclerView.Adapter<TextListAdapter.TextViewHolder> {
    public String items[];
    public Context context;
    /**
     * An int field starts at 0, so the first entry is highlighted until setSelect is called.
     */
    public int selectedPosition;
    public boolean whiteText;
    public ItemClickListener itemClickListener;

    public TextListAdapter(String items[], Context context) {
        this.items = items;
        this.context = context;
    }

    public void setWhiteText(boolean whiteText) {
        this.whiteText = whiteText;
    }

    @Override
    public int getItemCount() {
        return items.length;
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
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.item_title, null);
        return new TextViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, final int position) {
        holder.setIsRecyclable(false);
        holder.label.setText(items[position]);
        // Exactly one row is blue when selectedPosition is inside the array; a value outside 0 to
        // length minus 1 leaves every row in the plain colour.
        if (selectedPosition == position) {
            holder.label.setTextColor(Color.parseColor("#419DF8"));
        } else {
            if (whiteText)
                holder.label.setTextColor(Color.WHITE);
            else
                holder.label.setTextColor(Color.BLACK);
        }
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public TextViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
        }
    }
}
