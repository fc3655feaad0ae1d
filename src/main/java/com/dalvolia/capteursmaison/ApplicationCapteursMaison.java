package com.dalvolia.capteursmaison;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.dalvolia.capteursmaison.bdd.CapteursMaisonDatabaseHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Application : tient la base de données et le gestionnaire de notification (avec le canal des
 * capteurs), et programme la vérification périodique des capteurs.
 */
public class ApplicationCapteursMaison extends Application {
    /**
     * Request code handed to the Google Play error dialog; the activity's result for that dialog
     * comes back under this code.
     */
    private static final int CODE_REQUETE_GOOGLE_PLAY_SERVICE = 9000;

    private CapteursMaisonDatabaseHelper databaseHelper;
    private NotificationManager gestionnaireNotification;

    @Override
    public void onCreate() {
        super.onCreate();
        databaseHelper = new CapteursMaisonDatabaseHelper(this);

        // Canal utilisé par toutes les notifications des capteurs
        gestionnaireNotification = getSystemService(NotificationManager.class);
        // Every sensor notification is posted on this channel id, and the tests check it by name.
        // Creating a channel whose id already exists does not change its importance.
        gestionnaireNotification.createNotificationChannel(new NotificationChannel("channelCapteursMaison", "Capteurs maison", NotificationManager.IMPORTANCE_HIGH));

        // Vérification de connexion des capteurs et purge des anciens messages, toutes les 15 minutes
        PendingIntent intentionVerification = PendingIntent.getBroadcast(this, 0, new Intent(this, RecepteurVerificationCapteur.class), PendingIntent.FLAG_IMMUTABLE);
        // The same PendingIntent (same receiver, request code 0) replaces the earlier alarm on
        // each start instead of adding one; the tests expect exactly one alarm. The first run
        // comes 15 minutes after start, and the alarm wakes the device.
        getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, intentionVerification);
    }

    public CapteursMaisonDatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public NotificationManager getGestionnaireNotification() {
        return gestionnaireNotification;
    }

    /**
     * Vérifie que les services Google Play (nécessaires à la réception FCM) sont disponibles, et
     * propose à l'utilisateur de corriger le problème quand c'est possible.
     */
    public void verifierGooglePlayServiceDisponible(Activity activite) {
        // Called with an activity so the resolution dialog can be shown over it.
        GoogleApiAvailability disponibiliteApi = GoogleApiAvailability.getInstance();
        int codeResultat = disponibiliteApi.isGooglePlayServicesAvailable(activite);
        if (codeResultat != ConnectionResult.SUCCESS) {
            Log.w("capteursMaison", "Services Google Play indisponibles, code " + codeResultat);
            // Errors the user cannot resolve are only logged, and no dialog is shown.
            if (disponibiliteApi.isUserResolvableError(codeResultat)) {
                disponibiliteApi.showErrorDialogFragment(activite, codeResultat, CODE_REQUETE_GOOGLE_PLAY_SERVICE);
            }
        }
    }
}
