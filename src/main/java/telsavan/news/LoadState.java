/*
 * Lists the three load outcomes: still loading, loaded, or failed.
 */
package telsavan.news;

public enum LoadState {
    LOADING, LOADED, FAILED
}
