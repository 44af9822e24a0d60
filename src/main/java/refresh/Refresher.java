package refresh;

/**
 * Something that re-reads its state when asked; posted as DispatchTask kind 5.
 */
public interface Refresher {
    void refresh();
}
