package unnamed;

import android.view.View;

/**
 * Row callbacks that the list adapters send to their screen.
 */
public interface ActionListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

    void onItemChecked(View view, int position);
}
