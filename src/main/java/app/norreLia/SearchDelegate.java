/*
 * Contract for search screens: load data, report whether loaded, build UI.
 */
package app.norreLia;

public interface SearchDelegate {
    void buildUI();

    boolean isDataLoaded();

    void loadData();
}
