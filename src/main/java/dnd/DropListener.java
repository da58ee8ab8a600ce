/*
 * Callback reporting a dragged item moved from one position to another.
 */
package dnd;

public interface DropListener {

    void onDrop(int from, int to);
}
