/*
 * Checks the two background entry points under Robolectric: pushes handed to ServiceReceptionFCM,
 * and the repeating alarm scheduled by ApplicationCapteursMaison. Each test clears the static
 * sensors and seeds the database directly with Message.enregistrer. It then triggers a push or the
 * alarm and inspects the stored messages or the posted notifications. Push results are awaited
 * with OutilsTest.attendre, because the work may finish off the calling thread. The stub web
 * service is started only where missing messages must be fetched, and it is stopped once after the
 * class.
 */
package com.dalvolia.capteursmaison;

import static com.dalvolia.capteursmaison.OutilsTest.attendre;
import static com.dalvolia.capteursmaison.OutilsTest.message;
import static com.dalvolia.capteursmaison.OutilsTest.servirMessages;
import static com.dalvolia.capteursmaison.OutilsTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.os.Looper;

import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceptionFCMEtVerificationTest {
    private Application application;

    @Before
    public void avant() throws Exception {
        // GestionnaireCapteur keeps its sensors in static fields that would otherwise carry over
        // into this test's fresh application.
        OutilsTest.reinitialiserCapteurs();
        application = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void apres() throws Exception {
        OutilsTest.arreterServiceWeb();
    }

    /**
     * Stores a message without going through a push, dated age before now for both the sensor
     * timestamp and the server timestamp.
     */
    private void enregistrer(long iDMessage, long iDCapteur, int type, Duration age, Integer etatValeur, Integer valeur) {
        String dateHeure = Instant.now().minus(age).toString();
        new Message(application, iDMessage, iDCapteur, type, dateHeure, dateHeure, etatValeur, valeur).enregistrer();
    }

    /** Firebase livre un push au service de messagerie de l'application. */
    private static void recevoirPush(String... clesValeurs) {
        RemoteMessage.Builder constructeur = new RemoteMessage.Builder("capteurs@fcm.googleapis.com");
        // Arguments alternate key then value, e.g. ("IDMessage", "2") becomes one data entry, so
        // their count must be even.
        for (int i = 0; i < clesValeurs.length; i += 2) {
            constructeur.addData(clesValeurs[i], clesValeurs[i + 1]);
        }
        Robolectric.buildService(ServiceReceptionFCM.class).create().get().onMessageReceived(constructeur.build());
    }

    private static String ilYA(int minutes) {
        return Instant.now().minus(Duration.ofMinutes(minutes)).toString();
    }

    @Test
    public void pushSuivantLeDernierEstEnregistreTelQuel() throws Exception {
        // With no web service running, message 2 directly follows stored message 1, so it must be
        // stored without any fetch.
        OutilsTest.arreterServiceWeb();
        enregistrer(1, 2, 2, Duration.ofMinutes(2), 1, 50);

        recevoirPush("IDMessage", "2", "IDCapteur", "2", "type", "2", "dateHeureUTC", ilYA(1), "dateHeureUTCReceptionServeur", ilYA(1), "etatValeur", "1", "valeur", "47");

        attendre(() -> Message.retournerMessageParID(application, 2) != null);
        assertEquals(Integer.valueOf(47), Message.retournerMessageParID(application, 2).getValeur());
    }

    @Test
    public void pushApresUnTrouRecupereLesMessagesManquants() throws Exception {
        enregistrer(1, 2, 2, Duration.ofMinutes(5), 1, 50);
        // Only message 1 is stored and the push announces 4, so the gap 2–3 is fetched from the
        // server; 5, newer than the push, must stay absent.
        servirMessages(message(5, 2, 2, 0, 1, 44), message(4, 2, 2, 1, 1, 45), message(3, 2, 3, 2, null, null), message(2, 2, 2, 3, 1, 48), message(1, 2, 2, 5, 1, 50));

        recevoirPush("IDMessage", "4", "IDCapteur", "2", "type", "2", "dateHeureUTC", ilYA(1), "dateHeureUTCReceptionServeur", ilYA(1), "etatValeur", "1", "valeur", "45");

        attendre(() -> Message.retournerMessageParID(application, 4) != null);
        assertNotNull(Message.retournerMessageParID(application, 2));
        assertNotNull(Message.retournerMessageParID(application, 3));
        assertNull(Message.retournerMessageParID(application, 5));
    }

    @Test
    public void pushIncompletNEnregistreRien() {
        // IDCapteur, etatValeur and valeur are missing, so the push is rejected and the table
        // stays empty.
        recevoirPush("IDMessage", "1", "type", "2", "dateHeureUTC", ilYA(1), "dateHeureUTCReceptionServeur", ilYA(1));

        assertNull(Message.retournerIDDernierMessage(application));
    }

    @Test
    public void pushOuverturePorteNotifieAvecAlerteActivee() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GestionnaireCapteur.retournerInstanceCapteur(application, 1).activerDesactiverAlerte(true);
        enregistrer(1, 1, 2, Duration.ofMinutes(2), 1, 0);

        // The door value moves from 0 in message 1 to 1, which, with the door alert on, yields the
        // opening notification.
        recevoirPush("IDMessage", "2", "IDCapteur", "1", "type", "2", "dateHeureUTC", ilYA(0), "dateHeureUTCReceptionServeur", ilYA(0), "etatValeur", "1", "valeur", "1");

        attendre(() -> !notifications().isEmpty());
        assertEquals("porte garage : Détection ouverture porte", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /** Déclenche l'alarme programmée par l'application, comme le système le ferait. */
    private void declencherAlarme() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarmes = shadowOf(application.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm, repeating every 15 minutes, must have been scheduled by the
        // application.
        assertEquals(1, alarmes.size());
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmes.get(0).getIntervalMs());
        alarmes.get(0).operation.send();
        // send() only queues the broadcast; idling the main looper runs
        // RecepteurVerificationCapteur before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmeNotifieLaPerteDeConnexionUneSeuleFois() throws Exception {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GestionnaireCapteur.retournerInstanceCapteur(application, 2).activerDesactiverAlerte(true);
        // The well's last message is 6 minutes old, which the check treats as a lost connection.
        enregistrer(1, 2, 2, Duration.ofMinutes(6), 1, 50);

        // Two alarm runs with no new message in between must still give only one notification.
        declencherAlarme();
        declencherAlarme();

        assertEquals(1, notifications().size());
        assertEquals("puit : Perte connexion capteur", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void alarmeSupprimeLesMessagesDePlusDeSeptJours() throws Exception {
        enregistrer(1, 1, 1, Duration.ofDays(10), null, 1);
        enregistrer(2, 1, 1, Duration.ofDays(9), null, 1);
        enregistrer(3, 1, 2, Duration.ofDays(8), 1, 0);
        enregistrer(4, 2, 1, Duration.ofDays(9), null, 1);
        enregistrer(5, 2, 2, Duration.ofDays(8), 1, 50);
        enregistrer(6, 2, 2, Duration.ofDays(8), 1, 51);

        declencherAlarme();

        // Restent : le dernier démarrage de chaque capteur (2, 4) et le dernier message (6)
        for (long iDMessage = 1; iDMessage <= 6; iDMessage++) {
            // An even ID means kept: for example, 3 → false (purged) and 4 → true (kept).
            assertEquals("message " + iDMessage, iDMessage % 2 == 0, Message.retournerMessageParID(application, iDMessage) != null);
        }
    }
}
