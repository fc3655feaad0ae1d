/*
 * Base for a sensor: turns its stored messages into startup notifications, connection-loss
 * notifications and a state summary. Subclasses supply three state mappings; the rest reads
 * messages through Message's static queries and keeps two per-sensor flags in the private
 * "capteur" preferences, each keyed by a prefix plus the sensor id. Every notification goes
 * through afficherNotification, which drops it unless the alert flag is on. GestionnaireCapteur
 * calls verifierEtatConnexion after each batch; it notifies once when the newest message is older
 * than five minutes and clears the flag once messages return.
 */
package com.dalvolia.capteursmaison.metier.capteur;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalvolia.capteursmaison.ApplicationCapteursMaison;
import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.activity.principale.ActivityPrincipale;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

public abstract class Capteur {
    /**
     * Startup reasons compared against the value of a startup message; GestionnaireCapteur counts
     * 2 and 4 as abnormal and 1 as power-on.
     */
    public static final int TYPE_DEMARRAGE_MISE_SOUS_TENSION = 1;
    public static final int TYPE_DEMARRAGE_REDEMARRAGE_LOGICIEL = 2;
    public static final int TYPE_DEMARRAGE_BOUTON_RESET = 3;
    public static final int TYPE_DEMARRAGE_WATCHDOG = 4;

    /**
     * Read state of a measurement message; GestionnaireCapteur counts any non-null state other
     * than 1 as a read error.
     */
    public static final int ETAT_VALEUR_LECTURE_OK = 1;
    public static final int ETAT_VALEUR_ERREUR_LECTURE = -1;

    /**
     * Key prefixes; with id 1 the keys become activationAlerte_1 and perteConnexion_1, so each
     * sensor has its own flags in one preference file.
     */
    private static final String CLE_ACTIVATION_ALERTE = "activationAlerte_";
    private static final String CLE_PERTE_CONNEXION = "perteConnexion_";
    /**
     * A sensor whose newest message is older than this many minutes counts as disconnected.
     */
    private static final long DUREE_MAX_SANS_MESSAGE_MINUTES = 5;

    private static final String SHARED_PREFERENCE_PARAMETRE_CAPTEUR = "capteur";

    protected Context contexte;
    protected long IDCapteur;
    protected String nom;

    public long getIDCapteur() {
        return IDCapteur;
    }

    public abstract EtatCapteur determinerEtatValeur(Message message);

    protected abstract EtatCapteur retournerEtatNonRecupere();

    protected abstract EtatCapteur retournerEtatPerteConnexion();

    protected void afficherNotificationPerteConnexion(Context contexte) {
        // Both this permission check and the alert flag checked in afficherNotification must pass
        // before a loss notification is posted.
        if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w("capteursMaison", "Permission POST_NOTIFICATIONS non accordée, notification de perte de connexion impossible à envoyer");
            return;
        }
        afficherNotification("Perte connexion capteur", "");
    }

    public void activerDesactiverAlerte(boolean active) {
        SharedPreferences sharedPreferences = contexte.getSharedPreferences(SHARED_PREFERENCE_PARAMETRE_CAPTEUR, Context.MODE_PRIVATE);
        String nomParametre = CLE_ACTIVATION_ALERTE + IDCapteur;
        // apply updates the in-memory value at once and writes to disk asynchronously, so
        // verifierAlerteActivee sees the change immediately.
        sharedPreferences.edit().putBoolean(nomParametre, active).apply();
    }

    protected void afficherNotification(String titre, String message) {
        // Alerts default to off, so nothing is shown for a sensor until
        // activerDesactiverAlerte(true) has been called.
        if (!verifierAlerteActivee()) return;

        // Example: a sensor named puit gives the title puit : Perte connexion capteur.
        String titreComplet = nom + " : " + titre;

        Intent intent = new Intent(contexte, ActivityPrincipale.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // to the main activity; FLAG_IMMUTABLE is required for PendingIntents from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                contexte,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                contexte,
                "channelCapteursMaison"
        )
                .setSmallIcon(R.drawable.ic_camera_interieure)
                .setContentTitle(titreComplet)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        // The cast requires the app's Application class to be ApplicationCapteursMaison.
        ApplicationCapteursMaison application = (ApplicationCapteursMaison) contexte.getApplicationContext();
        // The truncated current time serves as id, so notifications posted at different
        // milliseconds do not replace each other.
        application.getGestionnaireNotification().notify((int) System.currentTimeMillis(), builder.build());
    }

    protected void afficherNotificationDemarrage(int nombreDemarrage, String dateHeureUtc) {
        if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            Log.w("capteursMaison", "Permission POST_NOTIFICATIONS non accordée, notification de démarrage capteur impossible à envoyer");
            return;
        }
        String dateHeureLocale = formaterDateHeureUtc(dateHeureUtc);
        String message;
        // Example: 3 startups give "3 Redémarrages détectés, le dernier à" followed by the
        // formatted time.
        if (nombreDemarrage == 1) {
            message = "Redémarrage détecté à " + dateHeureLocale;
        } else {
            message = nombreDemarrage + " Redémarrages détectés, le dernier à " + dateHeureLocale;
        }
        afficherNotification("Détection démarrage capteur", message);
    }

    public void analyserMessageRecu(List<Message> messages) {
        if (!messages.isEmpty()) {
            int compteurDemarrage = 0;
            String derniereDateHeureDemarrageUTC = null;
            // Walking from the end toward index 0, each startup message overwrites the date, so
            // the date kept is that of the startup message nearest index 0; startups at indices 1
            // and 4 give count 2 and the date of index 1.
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message message = messages.get(i);
                // type 1 : message de démarrage
                if (message.getType() == Message.TYPE_DEMARRAGE) {
                    compteurDemarrage++;
                    derniereDateHeureDemarrageUTC = message.getDateHeureUtc();
                }
            }
            if (compteurDemarrage > 0) {
                afficherNotificationDemarrage(compteurDemarrage, derniereDateHeureDemarrageUTC);
            }
        }
    }

    public static String formaterDateHeureUtc(String dateHeureUtc) {
        // Instant.parse needs an ISO-8601 instant, such as one ending in Z, and throws
        // DateTimeParseException otherwise.
        Instant instant = Instant.parse(dateHeureUtc);

        ZoneId fuseauHoraireParis = ZoneId.of("Europe/Paris");
        ZoneId fuseauHoraireLocal = ZoneId.systemDefault();

        DateTimeFormatter formatteur = DateTimeFormatter.ofPattern("dd/MM HH:mm");

        ZonedDateTime dateHeureParis = instant.atZone(fuseauHoraireParis);
        ZonedDateTime dateHeureFuseauLocal = instant.atZone(fuseauHoraireLocal);

        ZoneOffset decalageParis = fuseauHoraireParis.getRules().getOffset(instant);
        ZoneOffset decalageLocal = fuseauHoraireLocal.getRules().getOffset(instant);

        // Offsets are compared at the given instant, so a device in another zone that shares
        // Paris's offset at that moment still shows a single line.
        boolean memeDecalage = decalageParis.equals(decalageLocal);

        String heureParisFormattee = formatteur.format(dateHeureParis);
        String heureLocaleFormattee = formatteur.format(dateHeureFuseauLocal);

        // Example: 12:00Z during Paris summer time (+02:00) shows 14:00; a device set to UTC adds
        // a second line with 12:00.
        if (memeDecalage) {
            return heureParisFormattee;
        } else {
            return heureParisFormattee + "\nLocale :\n" + heureLocaleFormattee;
        }
    }

    public InformationEtat retournerInformationEtat() {
        String dateHeureUTCDernierMessageStr = null;
        String dateHeureUTCDernierDemarrageStr = null;
        String dateHeureUTCDernierEtatStr = null;
        EtatCapteur dernierEtat;
        Integer valeurDernierEtat = null;

        // Newest message of any type, used both for the last-message time and for the connection
        // test below.
        Message dernierMessage = Message.retournerDernierMessageDuCapteur(contexte, IDCapteur, null);
        if (dernierMessage != null) {
            dateHeureUTCDernierMessageStr = dernierMessage.getDateHeureUtc();
        }

        // type 1 : message de démarrage
        Message dernierMessageDemarrage = Message.retournerDernierMessageDuCapteurEtType(contexte, IDCapteur, Message.TYPE_DEMARRAGE);
        if (dernierMessageDemarrage != null) {
            dateHeureUTCDernierDemarrageStr = dernierMessageDemarrage.getDateHeureUtc();
        }

        // type 2 : message de mesure
        Message dernierMessageMesurage = Message.retournerDernierMessageDuCapteurEtType(contexte, IDCapteur, Message.TYPE_VALEUR);
        if (dernierMessageMesurage != null) {
            dateHeureUTCDernierEtatStr = dernierMessageMesurage.getDateHeureUtc();
            // Without a measurement, the state falls back to the subclass's not-retrieved state
            // and the value stays null.
            dernierEtat = determinerEtatValeur(dernierMessageMesurage);
            valeurDernierEtat = dernierMessageMesurage.getValeur();
        } else {
            dernierEtat = retournerEtatNonRecupere();
        }

        // Connection loss overrides the measured state but keeps its value; example: a newest
        // message 7 minutes old is past the 5 minute threshold. With no message at all, no
        // override happens.
        if (dernierMessage != null) {
            Instant dateDernierMessage = Instant.parse(dernierMessage.getDateHeureUtc());
            Instant seuilPerteConnexion = Instant.now().minus(DUREE_MAX_SANS_MESSAGE_MINUTES, ChronoUnit.MINUTES);

            if (dateDernierMessage.isBefore(seuilPerteConnexion)) {
                dernierEtat = retournerEtatPerteConnexion();
                valeurDernierEtat = dernierMessageMesurage != null ? dernierMessageMesurage.getValeur() : null;
            }
        }

        return new InformationEtat(dateHeureUTCDernierMessageStr, dateHeureUTCDernierDemarrageStr, dateHeureUTCDernierEtatStr, dernierEtat, valeurDernierEtat);
    }

    public void verifierEtatConnexion() {
        // The notification is wrapped as a callback so that verifierPerteConnexion decides whether
        // it runs.
        verifierPerteConnexion(() -> afficherNotificationPerteConnexion(contexte));
    }

    protected void verifierPerteConnexion(Runnable callback) {
        boolean aPerduConnexion = false;

        // With no stored message aPerduConnexion stays false, which clears any earlier flag below.
        Message dernierMessage = Message.retournerDernierMessageDuCapteur(contexte, IDCapteur, null);
        if (dernierMessage != null) {
            Instant dateDernierMessage = Instant.parse(dernierMessage.getDateHeureUtc());
            Instant seuilPerteConnexion = Instant.now().minus(DUREE_MAX_SANS_MESSAGE_MINUTES, ChronoUnit.MINUTES);

            if (dateDernierMessage.isBefore(seuilPerteConnexion)) {
                aPerduConnexion = true;
            }
        }

        SharedPreferences parametres = contexte.getSharedPreferences(SHARED_PREFERENCE_PARAMETRE_CAPTEUR, Context.MODE_PRIVATE);
        String nomParametre = CLE_PERTE_CONNEXION + IDCapteur;
        // The flag limits notifications to one per loss: it is set after the first one and cleared
        // once a fresh message arrives, so a later loss notifies again.
        boolean dejaNotifie = parametres.getBoolean(nomParametre, false);

        if (aPerduConnexion && !dejaNotifie) {
            // The flag is set even when the callback posts nothing because the permission or alert
            // flag is missing, so enabling them later does not replay this loss; if the callback
            // throws, the flag stays unset.
            callback.run();
            parametres.edit().putBoolean(nomParametre, true).apply();
        } else if (!aPerduConnexion && dejaNotifie) {
            parametres.edit().putBoolean(nomParametre, false).apply();
        }
    }

    public boolean verifierAlerteActivee() {
        SharedPreferences sharedPreferences = contexte.getSharedPreferences(SHARED_PREFERENCE_PARAMETRE_CAPTEUR, Context.MODE_PRIVATE);
        String nomParametre = CLE_ACTIVATION_ALERTE + IDCapteur;
        // Defaults to false when the flag was never set.
        return sharedPreferences.getBoolean(nomParametre, false);
    }

    /**
     * Immutable snapshot built by retournerInformationEtat; the date strings and the value are
     * null when no matching message exists.
     */
    public static final class InformationEtat {
        private final String dateHeureUTCDernierMessage;
        private final String dateHeureUTCDernierDemarrage;
        private final String dateHeureUTCDernierEtat;
        private final EtatCapteur dernierEtat;
        private final Integer valeurDernierEtat;

        public InformationEtat(
                String dateHeureUTCDernierMessage, String dateHeureUTCDernierDemarrage,
                String dateHeureUTCDernierEtat, EtatCapteur dernierEtat, Integer valeurDernierEtat
        ) {
            this.dateHeureUTCDernierMessage = dateHeureUTCDernierMessage;
            this.dateHeureUTCDernierDemarrage = dateHeureUTCDernierDemarrage;
            this.dateHeureUTCDernierEtat = dateHeureUTCDernierEtat;
            this.dernierEtat = dernierEtat;
            this.valeurDernierEtat = valeurDernierEtat;
        }

        public String getDateHeureUTCDernierMessage() {
            return dateHeureUTCDernierMessage;
        }

        public String getDateHeureUTCDernierDemarrage() {
            return dateHeureUTCDernierDemarrage;
        }

        public String getDateHeureUTCDernierEtat() {
            return dateHeureUTCDernierEtat;
        }

        public EtatCapteur getDernierEtat() {
            return dernierEtat;
        }

        public Integer getValeurDernierEtat() {
            return valeurDernierEtat;
        }
    }
}
