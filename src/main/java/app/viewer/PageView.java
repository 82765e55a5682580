package app.viewer;

/**
 * A paged document view; its listener hears of page changes and of a page read to the end.
 */
public interface PageView {

    interface Listener {
        void onPageChanged(int page, int pageCount);

        void onPageFinished(int page);
    }
}
