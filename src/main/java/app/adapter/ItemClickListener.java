/*
 * Callback that reports which list position was clicked.
 */
package app.adapter;

public interface ItemClickListener
{
    public void onItemClick(int position);
}
