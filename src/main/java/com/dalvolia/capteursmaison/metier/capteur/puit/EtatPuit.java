/*
 * Lists the well-level states, each carrying a label string id, an icon drawable id, an error flag
 * and a band drawable id. CapteurPuit maps a readable value to BAS at 60 or more, MILIEU from 40
 * to 59, HAUT from 20 to 39 and INONDATION below 20, so a value of 45 gives MILIEU; an unreadable
 * value gives ERREUR_VALEUR.
 */
package com.dalvolia.capteursmaison.metier.capteur.puit;

import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;

public enum EtatPuit implements EtatCapteur {
  ERREUR_NON_RECUPERE(R.string.etatNonRecupere, R.drawable.etat_puit_non_recupere_80, true, R.drawable.bande_etat_non_recupere),
  ERREUR_PERTE_CONNEXION(R.string.etatErreurPerteConnexion, R.drawable.etat_puit_erreur_80, true, R.drawable.bande_etat_erreur),
  ERREUR_VALEUR(R.string.etatErreurValeur, R.drawable.etat_puit_erreur_80, true, R.drawable.bande_etat_erreur),
  INONDATION(R.string.etatPuitInondation, R.drawable.etat_puit_inondation_80, false, R.drawable.bande_etat_puit_inondation),
  HAUT(R.string.etatPuitHaut, R.drawable.etat_puit_haut_80, false, R.drawable.bande_etat_puit_haut),
  MILIEU(R.string.etatPuitMilieu, R.drawable.etat_puit_milieu_80, false, R.drawable.bande_etat_puit_milieu),
  BAS(R.string.etatPuitBas, R.drawable.etat_puit_bas_80, false, R.drawable.bande_etat_puit_bas);

  /**
   * Resolved with getString to build the level-change notification, so a switch to MILIEU shows
   * its label followed by " détecté à " and the local time.
   */
  private final int libelle;
  private final int icone;
  private final boolean erreur;
  private final int bande;

  EtatPuit(int libelle, int icone, boolean erreur, int bande) {
    this.libelle = libelle;
    this.icone = icone;
    this.erreur = erreur;
    this.bande = bande;
  }

  @Override
  public boolean estErreur() {
    return erreur;
  }

  @Override
  public int getBande() {
    return bande;
  }

  @Override
  public int getIcone() {
    return icone;
  }

  @Override
  public int getLibelle() {
    return libelle;
  }
}
