/*
 * Callbacks for a drag over a ListView: start, each pointer position, stop.
 */
package dnd;

import android.view.View;
import android.widget.ListView;

public interface DragListener {

    void onDrag(int x, int y, ListView listView);

    void onStartDrag(View itemView);

    void onStopDrag(View itemView);
}
