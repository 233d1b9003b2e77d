/*
 * Names the four search result categories: Bachelor, HigherDiplomaOrAssociate, QR and YJD.
 */
package app.norreLia;

enum SearchResultCategory {
    Bachelor, HigherDiplomaOrAssociate, QR, YJD
}
