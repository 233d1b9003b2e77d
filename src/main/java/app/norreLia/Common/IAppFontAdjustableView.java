/*
 * Contract for views that can recompute their text size on request.
 */
package app.norreLia.Common;

public interface IAppFontAdjustableView {
    void readjustSize();
}
