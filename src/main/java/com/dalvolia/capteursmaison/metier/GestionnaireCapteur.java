/*
 * Routes messages to two sensor objects, a garage door and a well, and summarises system warnings.
 * analyserMessageRecu groups incoming messages by sensor id, passes each sensor its own list, then
 * has each sensor check its connection. Both sensors come from retournerInstanceCapteur, which
 * builds one instance per id on first use and keeps it in a static field shared by every caller.
 * retournerInformationAvertissementErreurSysteme counts abnormal startups, power-on startups and
 * read errors over the stored warning messages.
 */
package com.dalvolia.capteursmaison.metier;

import android.content.Context;

import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.capteur.porteGarage.CapteurPorteGarage;
import com.dalvolia.capteursmaison.metier.capteur.puit.CapteurPuit;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GestionnaireCapteur {
    /**
     * Sensor ids matched against each message's sensor id; the instances built here also use them
     * to suffix their per-sensor preference keys in Capteur.
     */
    public static final long IDCAPTEUR_PORTE_GARAGE = 1;
    public static final long IDCAPTEUR_PUIT = 2;
    public static final String NOM_PORTE_GARAGE = "porte garage";
    public static final String NOM_PUIT = "puit";

    private static CapteurPorteGarage capteurPorteGarage = null;
    private static CapteurPuit capteurPuit = null;

    /**
     * Private so the class is used only through its static members.
     */
    private GestionnaireCapteur() {
    }

    public static void analyserMessageRecu(Context contexte, List<Message> messages) {
        // Messages whose sensor id matches neither constant still land in the map but are never
        // read.
        Map<Long, List<Message>> messagesFiltres = trierMessagesParCapteur(messages);

        Capteur instanceCapteurPorteGarage = retournerInstanceCapteur(contexte, IDCAPTEUR_PORTE_GARAGE);
        Capteur instanceCapteurPuit = retournerInstanceCapteur(contexte, IDCAPTEUR_PUIT);

        // getOrDefault hands a sensor with no messages an empty list instead of null;
        // Capteur.analyserMessageRecu does nothing on an empty list.
        instanceCapteurPorteGarage.analyserMessageRecu(
                messagesFiltres.getOrDefault(IDCAPTEUR_PORTE_GARAGE, new ArrayList<Message>())
        );
        instanceCapteurPuit.analyserMessageRecu(
                messagesFiltres.getOrDefault(IDCAPTEUR_PUIT, new ArrayList<Message>())
        );

        // Connection checks follow the analysis, so both sensors are checked on every batch, even
        // an empty one.
        instanceCapteurPorteGarage.verifierEtatConnexion();
        instanceCapteurPuit.verifierEtatConnexion();
    }

    /**
     * Unknown ids return null, so callers must pass one of the two constants; every call site here
     * does.
     */
    public static Capteur retournerInstanceCapteur(Context contexte, long iDCapteur) {
        if (iDCapteur == IDCAPTEUR_PORTE_GARAGE) {
            if (capteurPorteGarage == null) {
                // The application context is stored instead of the caller's, so a long-lived
                // static instance does not keep an activity alive.
                contexte = contexte.getApplicationContext();
                capteurPorteGarage = new CapteurPorteGarage(contexte, IDCAPTEUR_PORTE_GARAGE, NOM_PORTE_GARAGE);
            }
            return capteurPorteGarage;
        } else if (iDCapteur == IDCAPTEUR_PUIT) {
            if (capteurPuit == null) {
                contexte = contexte.getApplicationContext();
                capteurPuit = new CapteurPuit(contexte, IDCAPTEUR_PUIT, NOM_PUIT);
            }
            return capteurPuit;
        }
        return null;
    }

    public static InformationAvertissementErreurSysteme retournerInformationAvertissementErreurSysteme(Context contexte) {
        List<Message> messagesErreurAvertissementSysteme = Message.retournerMessageErreurAvertissementSysteme(contexte);
        int nombreDemarrageErreur = 0;
        int nombreDemarrageMiseSousTension = 0;
        int nombreErreurLectureCapteur = 0;

        // type 1 : message de démarrage, type 2 : message de mesure
        for (Message message : messagesErreurAvertissementSysteme) {
            Integer valeur = message.getValeur();
            Integer etatValeur = message.getEtatValeur();
            // Example: startup messages with values 4 and 1 plus a measurement with read state -1
            // give counts 1, 1 and 1; a reset-button startup (3) or a null value is counted
            // nowhere.
            if (message.getType() == Message.TYPE_DEMARRAGE && valeur != null && (valeur == Capteur.TYPE_DEMARRAGE_REDEMARRAGE_LOGICIEL || valeur == Capteur.TYPE_DEMARRAGE_WATCHDOG)) {
                nombreDemarrageErreur++;
            } else if (message.getType() == Message.TYPE_DEMARRAGE && valeur != null && valeur == Capteur.TYPE_DEMARRAGE_MISE_SOUS_TENSION) {
                nombreDemarrageMiseSousTension++;
            } else if (message.getType() == Message.TYPE_VALEUR && etatValeur != null && etatValeur != Capteur.ETAT_VALEUR_LECTURE_OK) {
                nombreErreurLectureCapteur++;
            }
        }

        return new InformationAvertissementErreurSysteme(
                nombreDemarrageErreur,
                nombreDemarrageMiseSousTension,
                nombreErreurLectureCapteur
        );
    }

    private static Map<Long, List<Message>> trierMessagesParCapteur(List<Message> messages) {
        Map<Long, List<Message>> messagesFiltres = new HashMap<>();
        for (Message message : messages) {
            // Each sensor's list keeps the input order of its messages.
            messagesFiltres.computeIfAbsent(message.getIDCapteur(), cle -> new ArrayList<>()).add(message);
        }
        return messagesFiltres;
    }

    /**
     * Runs only the connection checks, without analysing any messages.
     */
    public static void verifierEtatConnexionCapteur(Context contexte) {
        Capteur capteurPorteGarage = retournerInstanceCapteur(contexte, IDCAPTEUR_PORTE_GARAGE);
        Capteur capteurPuit = retournerInstanceCapteur(contexte, IDCAPTEUR_PUIT);
        capteurPorteGarage.verifierEtatConnexion();
        capteurPuit.verifierEtatConnexion();
    }

    /**
     * Immutable result of the three counts computed above.
     */
    public static final class InformationAvertissementErreurSysteme {
        private final int nombreDemarrageErreur;
        private final int nombreDemarrageMiseSousTension;
        private final int nombreErreurLecture;

        public InformationAvertissementErreurSysteme(int nombreDemarrageErreur,
                                                     int nombreDemarrageMiseSousTension,
                                                     int nombreErreurLecture) {
            this.nombreDemarrageErreur = nombreDemarrageErreur;
            this.nombreDemarrageMiseSousTension = nombreDemarrageMiseSousTension;
            this.nombreErreurLecture = nombreErreurLecture;
        }

        public int getNombreDemarrageErreur() {
            return nombreDemarrageErreur;
        }

        public int getNombreDemarrageMiseSousTension() {
            return nombreDemarrageMiseSousTension;
        }

        public int getNombreErreurLecture() {
            return nombreErreurLecture;
        }
    }
}
