/*
 * Lists the states a garage door sensor can show, each carrying the resources used to render it: a
 * label string id, an icon drawable id, an error flag and a band drawable id. CapteurPorteGarage
 * yields PORTE_OUVERTE for a readable value of 1, PORTE_FERMEE for any other readable value,
 * ERREUR_VALEUR when the reading is missing or not OK, and the other two error states through its
 * overrides.
 */
package com.dalvolia.capteursmaison.metier.capteur.porteGarage;

import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;

public enum EtatPorteGarage implements EtatCapteur {
  ERREUR_NON_RECUPERE(R.string.etatNonRecupere, R.drawable.etat_porte_garage_non_recupere_80, true, R.drawable.bande_etat_non_recupere),
  ERREUR_PERTE_CONNEXION(R.string.etatErreurPerteConnexion, R.drawable.etat_porte_garage_erreur_80, true, R.drawable.bande_etat_erreur),
  ERREUR_VALEUR(R.string.etatErreurValeur, R.drawable.etat_porte_garage_erreur_80, true, R.drawable.bande_etat_erreur),
  PORTE_OUVERTE(R.string.etatPorteGarageOuverte, R.drawable.etat_porte_garage_ouverte_80, false, R.drawable.bande_etat_porte_garage_ouverte),
  PORTE_FERMEE(R.string.etatPorteGarageFermee, R.drawable.etat_porte_garage_fermee_80, false, R.drawable.bande_etat_porte_garage_fermee);

  private final int libelle;
  private final int icone;
  /**
   * True only for the three ERREUR_ constants, which also share the error icon and band, except
   * that ERREUR_NON_RECUPERE has its own.
   */
  private final boolean erreur;
  private final int bande;

  EtatPorteGarage(int libelle, int icone, boolean erreur, int bande) {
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
