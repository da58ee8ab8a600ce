/*
 * Callback reporting which item position is to be removed.
 */
package dnd;

public interface RemoveListener {
    public abstract void onRemove(final int which);
}
