package com.dalvolia.capteursmaison.metier.capteur.porteGarage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.util.List;

/**
 * Garage door sensor: maps type 2 value messages to open or closed and sends one notification per
 * received batch that counts the closed-to-open transitions.
 */
public class CapteurPorteGarage extends Capteur {
  // Constantes
  private static final int VALEUR_PORTE_FERMEE = 0;
  private static final int VALEUR_PORTE_OUVERTE = 1;

  /**
   * Constructeur
   * @param contexte
   * @param idCapteur
   * @param nom
   */
  public CapteurPorteGarage(Context contexte, long idCapteur, String nom) {
    this.contexte = contexte;
    this.IDCapteur = idCapteur;
    this.nom = nom;
  }

  private void afficherNotificationOuverture(Context contexte, int nbOuvertures, String derniereRecupUtc) {
    // Without the notification permission, nothing is shown and the batch's openings are only
    // logged as lost.
    if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      Log.w("capteursMaison", "Permission POST_NOTIFICATIONS non accordée, notification d'ouverture de porte impossible à envoyer");
      return;
    }

    String derniereRecupLocal = formaterDateHeureUtc(derniereRecupUtc);

    String contenu;
    // One opening gives a singular message; e.g. 3 openings read "3 ouvertures détectées, la
    // dernière à ..." with the newest opening time.
    if (nbOuvertures == 1) {
      contenu = "Ouverture détectée à " + derniereRecupLocal;
    } else {
      contenu = nbOuvertures + " ouvertures détectées, la dernière à " + derniereRecupLocal;
    }

    afficherNotification("Détection ouverture porte", contenu);
  }

  /**
   * Analyse des messages reçus d'un capteur (pour contrôler s'il faut envoyer une notification en fonction des messages reçus)
   * @param messages
   */
  @Override
  public void analyserMessageRecu(List<Message> messages) {
    super.analyserMessageRecu(messages);

    if (!messages.isEmpty()) {
      // On récupère l'état du dernier message avant ceux reçus
      long idPremierMessage = messages.get(messages.size() - 1).getIDMessage();
      EtatPorteGarage etatPrecedent = retournerEtatPrecedent(idPremierMessage);

      int nbOuvertures = 0;
      String derniereRecupUtc = null;

      // On parcourt la liste depuis la fin
      for (int i = messages.size() - 1; i >= 0; i--) {
        Message message = messages.get(i);

        // Non-value messages are skipped without updating etatPrecedent, so they do not break the
        // comparison chain.
        if (message.getType() != Message.TYPE_VALEUR) {
          // Seuls les messages de type 2 (valeur du capteur) sont pris en compte
          continue;
        }

        EtatPorteGarage etatCourant = determinerEtatValeur(message);

        // An opening counts only on entering PORTE_OUVERTE, so repeated open readings count once;
        // a null previous state (no earlier message) or an error state before an open reading also
        // counts as an opening.
        if (etatCourant == EtatPorteGarage.PORTE_OUVERTE && etatPrecedent != EtatPorteGarage.PORTE_OUVERTE) {
          // Quand on passe à "OUVERTE", c'est qu'on vient d'ouvrir la porte
          nbOuvertures++;
          derniereRecupUtc = message.getDateHeureUtc();
        }

        etatPrecedent = etatCourant;
      }

      if (nbOuvertures > 0)
        afficherNotificationOuverture(contexte, nbOuvertures, derniereRecupUtc);
    }
  }

  /**
   * Renvoi l'état du capteur en fonction d'un message
   * @param message Message
   * @return EtatPorteGarage
   */
  @Override
  public EtatPorteGarage determinerEtatValeur(Message message) {
    // Only a message with etatValeur 1 and a non-null valeur is decoded; any valeur other than
    // VALEUR_PORTE_OUVERTE, including unexpected codes, reads as closed.
    if (message.getEtatValeur() != null && message.getEtatValeur() == ETAT_VALEUR_LECTURE_OK && message.getValeur() != null) {
      if (message.getValeur() == VALEUR_PORTE_OUVERTE)
        return EtatPorteGarage.PORTE_OUVERTE;
      else
        return EtatPorteGarage.PORTE_FERMEE;
    } else {
      // VALEUR NON DECODABLE
      return EtatPorteGarage.ERREUR_VALEUR;
    }
  }

  /**
   * Renvoi l'état non récupéré
   * @return ERREUR_NON_RECUPERE
   */
  @Override
  protected EtatCapteur retournerEtatNonRecupere() {
    return EtatPorteGarage.ERREUR_NON_RECUPERE;
  }

  /**
   * Renvoi l'état perte de connexion
   * @return ERREUR_PERTE_CONNEXION
   */
  @Override
  protected EtatCapteur retournerEtatPerteConnexion() {
    return EtatPorteGarage.ERREUR_PERTE_CONNEXION;
  }

  /**
   * Renvoi l'état du capteur en enregistrement avant le message donné
   * @param idMessage Long
   * @return EtatPorteGarage
   */
  private EtatPorteGarage retournerEtatPrecedent(long idMessage) {
    // Looks up the latest type 2 message of this sensor relative to idMessage; null when none
    // exists, which makes the first reading of the batch count as a change.
    Message message = Message.retournerDernierMessageDuCapteurEtType(contexte, IDCapteur, Message.TYPE_VALEUR, idMessage);

    if (message == null)
      return null;

    return determinerEtatValeur(message);
  }
}
