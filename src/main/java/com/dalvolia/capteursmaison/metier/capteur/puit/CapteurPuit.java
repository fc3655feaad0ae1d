package com.dalvolia.capteursmaison.metier.capteur.puit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

/**
 * Well level sensor: the lower the value, the higher the water, from BAS down to INONDATION.
 */
public class CapteurPuit extends Capteur {
  // Seuils de valeur délimitant les états du puit
  private static final int SEUIL_MILIEU = 60;
  private static final int SEUIL_HAUT = 40;
  private static final int SEUIL_INONDATION = 20;
  private static final long NB_HEURES_HISTORIQUE_RECENT = 24L;

  /**
   * Constructeur
   * @param contexte
   * @param idCapteur
   * @param nom
   */
  public CapteurPuit(Context contexte, long idCapteur, String nom) {
    this.contexte = contexte;
    this.IDCapteur = idCapteur;
    this.nom = nom;
  }

  /**
   * Affichage de la notification de changement de niveau du puit
   * @param contexte Le contexte
   * @param etat Le nouvel état du puit
   * @param derniereRecupUtc La date et l'heure du changement
   */
  protected void afficherNotificationChangementEtat(Context contexte, EtatPuit etat, String derniereRecupUtc) {
    // Without the notification permission, the level change is only logged.
    if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      Log.w("capteursMaison", "Permission POST_NOTIFICATIONS non accordée, notification de changement de niveau du puit impossible à envoyer");
      return;
    }

    String derniereRecupLocal = formaterDateHeureUtc(derniereRecupUtc);
    afficherNotification("Changement état du niveau", contexte.getString(etat.getLibelle()) + " détecté à " + derniereRecupLocal);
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
      EtatPuit etatPrecedent = retournerEtatValeurPrecedent(idPremierMessage);

      int nbChangement = 0;
      EtatPuit nouvelEtatPuit = null;
      String derniereRecupUtc = null;

      // On parcourt la liste depuis la fin
      for (int i = messages.size() - 1; i >= 0; i--) {
        Message message = messages.get(i);

        if (message.getType() != Message.TYPE_VALEUR) {
          // Seuls les messages de type 2 (valeur du capteur) sont pris en compte
          continue;
        }

        EtatPuit etatCourant = determinerEtatValeur(message);

        // Any difference counts, including moving to or from ERREUR_VALEUR, and a null previous
        // state makes the first reading a change; only the newest change's state and time are
        // notified, whatever nbChangement is.
        if (etatCourant != etatPrecedent) {
          // Si l'état a changé, on l'enregistre
          nbChangement++;
          derniereRecupUtc = message.getDateHeureUtc();
          nouvelEtatPuit = etatCourant;
        }

        etatPrecedent = etatCourant;
      }

      if (nbChangement > 0)
        afficherNotificationChangementEtat(contexte, nouvelEtatPuit, derniereRecupUtc);
    }
  }

  /**
   * Calcule la tendance sur 1h de la valeur capteur
   * @param messagesHistoriqueTries
   * @return
   */
  public static Integer calculerTendance1h(List<Message> messagesHistoriqueTries) {
    // On va chercher la première valeur (la plus récente) et la dernière, sur une période d'une heure
    // Ensuite, on calcule simplement l'écart depuis cette période

    Instant unHeureAvant = Instant.now().minus(1, ChronoUnit.HOURS);
    Integer valeurPlusRecente = null;
    Integer valeurPlusAncienne = null;
    // Expects messages sorted newest first: the first valid value is the most recent, and the
    // first valid one dated at or before one hour ago stops the scan.
    for (Message message : messagesHistoriqueTries) {
      if (message.getType() != Message.TYPE_VALEUR)
        continue;

      if (message.getEtatValeur() != null && message.getEtatValeur() == ETAT_VALEUR_LECTURE_OK && message.getValeur() != null) {
        if (valeurPlusRecente == null)
          valeurPlusRecente = message.getValeur();

        // The date is parsed as an ISO-8601 instant; a malformed date throws
        // DateTimeParseException.
        Instant instantMessage = Instant.parse(message.getDateHeureUtc());
        if (!instantMessage.isAfter(unHeureAvant)) {
          valeurPlusAncienne = message.getValeur();
          break;
        }
      }
    }

    // No tendency without a reading at least an hour old; a single message older than an hour
    // gives both values from itself and a tendency of 0.
    if (valeurPlusRecente == null || valeurPlusAncienne == null)
      // Si au moins une des valeurs est non déterminée, on considère la tendance comme indéfinie
      return null;

    // Positive means the value rose, i.e. the water went down; e.g. recent 45, older 52 gives -7.
    return valeurPlusRecente - valeurPlusAncienne;
  }

  /**
   * Renvoi l'état du puit en fonction d'un message
   * @param message Message
   * @return EtatPuit
   */
  @Override
  public EtatPuit determinerEtatValeur(Message message) {
    if (message.getEtatValeur() != null && message.getEtatValeur() == ETAT_VALEUR_LECTURE_OK && message.getValeur() != null) {
      int valeur = message.getValeur();

      if (valeur >= SEUIL_MILIEU)
        return EtatPuit.BAS;
      else if (valeur >= SEUIL_HAUT)
        return EtatPuit.MILIEU;
      else if (valeur >= SEUIL_INONDATION)
        return EtatPuit.HAUT;
      else
        return EtatPuit.INONDATION;
    } else {
      // VALEUR NON DECODABLE
      return EtatPuit.ERREUR_VALEUR;
    }
  }

  /**
   * Renvoi l'état non récupéré
   * @return ERREUR_NON_RECUPERE
   */
  @Override
  protected EtatCapteur retournerEtatNonRecupere() {
    return EtatPuit.ERREUR_NON_RECUPERE;
  }

  /**
   * Renvoi l'état perte de connexion
   * @return ERREUR_PERTE_CONNEXION
   */
  @Override
  protected EtatCapteur retournerEtatPerteConnexion() {
    return EtatPuit.ERREUR_PERTE_CONNEXION;
  }

  /**
   * Renvoi l'état du capteur en enregistrement avant le message donné
   * @param idMessage Long
   * @return EtatPuit
   */
  private EtatPuit retournerEtatValeurPrecedent(long idMessage) {
    Message message = Message.retournerDernierMessageDuCapteurEtType(contexte, IDCapteur, Message.TYPE_VALEUR, idMessage);

    if (message == null)
      return null;

    return determinerEtatValeur(message);
  }

  /**
   * Retourne les messages avec valeurs datant de moins de 24h
   * @return Message
   */
  public List<Message> retournerMessagesValeurDernieres24h() {
    // The lower bound is an ISO-8601 UTC instant string, 24 hours before now.
    String dateStringMin = Instant.now().minus(NB_HEURES_HISTORIQUE_RECENT, ChronoUnit.HOURS).toString();
    return Message.retournerMessageParIDCapteurDepuis(contexte, IDCapteur, dateStringMin);
  }

  /**
   * Retourne la plage de valeurs min et max selon la liste de messages avec valeurs données
   * @param messages Message
   * @return CapteurPuit.PlageValeur
   */
  public static PlageValeur retournerPlageValeur(List<Message> messages) {
    // Messages with a null valeur are skipped without checking type or etatValeur; an empty list
    // or all-null values give a range with both bounds null.
    Integer min = null;
    Integer max = null;

    for (Message message : messages) {
      Integer valeur = message.getValeur();
      if (valeur == null)
        continue;

      if (min == null || valeur < min)
        min = valeur;

      if (max == null || valeur > max)
        max = valeur;
    }

    return new PlageValeur(min, max);
  }

  /**
   * Immutable min/max pair; either bound may be null when no value was found.
   */
  public static final class PlageValeur {
    private final Integer min;
    private final Integer max;

    public PlageValeur(Integer min, Integer max) {
      this.min = min;
      this.max = max;
    }

    public Integer getMin() {
      return min;
    }

    public Integer getMax() {
      return max;
    }
  }
}
