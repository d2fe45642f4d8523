/*
 * Writes the given title to the cover screen's book through the library DAO.
 */
package org.belvinex

internal suspend fun adopterTitreCouvertureMaj(activity: MainActivity, ecran: MainActivity.CouvertureEcran, titre: String) {
    activity.db.libraryDao().majTitre(ecran.livreId, titre)
}
