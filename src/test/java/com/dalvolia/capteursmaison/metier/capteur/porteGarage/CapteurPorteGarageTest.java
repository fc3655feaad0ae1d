/*
 * Robolectric tests of how the garage-door sensor turns a batch of received messages into one
 * opening notification. Before each test the sensors are reset, the alert is switched on and
 * POST_NOTIFICATIONS is granted. Each test stores a message that sets the door state before the
 * batch. It then stores the batch and passes it to GestionnaireCapteur.analyserMessageRecu, in
 * that order. Messages are dated some minutes before now and listed newest first.
 */
package com.dalvolia.capteursmaison.metier.capteur.porteGarage;

import static com.dalvolia.capteursmaison.OutilsTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;

import com.dalvolia.capteursmaison.OutilsTest;
import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CapteurPorteGarageTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The alert is switched on after the reset so that it applies to the fresh garage-door
     * instance the tests count notifications from.
     */
    @Before
    public void avant() throws Exception {
        OutilsTest.reinitialiserCapteurs();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GestionnaireCapteur.retournerInstanceCapteur(application, GestionnaireCapteur.IDCAPTEUR_PORTE_GARAGE).activerDesactiverAlerte(true);
    }

    /**
     * Type 2 messages get etatValeur 1 and the given valeur, which here is 1 for open and 0 for
     * closed. Type 3 messages get neither value.
     */
    private Message message(long iDMessage, int type, long minutesAvant, Integer valeur) {
        String dateHeure = Instant.now().minus(minutesAvant, ChronoUnit.MINUTES).toString();
        return new Message(application, iDMessage, 1, type, dateHeure, dateHeure, type == 2 ? 1 : null, valeur);
    }

    /** Comme après une récupération : le lot est enregistré, puis analysé. */
    private void analyserLot(Message... lot) {
        Message.enregistrerMultiple(Arrays.asList(lot));
        GestionnaireCapteur.analyserMessageRecu(application, Arrays.asList(lot));
    }

    @Test
    public void ouverturesCompteesAuPassageAOuverte() {
        // Porte fermée avant le lot ; dans le lot (du plus récent au plus ancien) : ouverte,
        // heartbeat, ouverte, fermée, ouverte -> deux ouvertures, la dernière au message 4
        message(1, 2, 10, 0).enregistrer();
        // Trace from oldest to newest. Closed (1), then open (2) counts one. Closed (3), then open
        // (4) counts two. Heartbeat (5) is passed over, and open (6) follows an open state, so it
        // adds nothing. One notification sums up both openings.
        Message ouverture4 = message(4, 2, 3, 1);
        analyserLot(message(6, 2, 1, 1), message(5, 3, 2, null), ouverture4, message(3, 2, 4, 0), message(2, 2, 5, 1));

        assertEquals(1, notifications().size());
        // The expected text is built with the same formaterDateHeureUtc, so it does not depend on
        // the test machine's time zone.
        assertEquals("2 ouvertures détectées, la dernière à " + Capteur.formaterDateHeureUtc(ouverture4.getDateHeureUtc()), notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void porteDejaOuverteAvantLeLotNeCompteSansChangement() {
        // The door is open before the batch and open again in it, so there is no closed-to-open
        // change. The heartbeat adds nothing, so no notification is expected.
        message(1, 2, 10, 1).enregistrer();
        analyserLot(message(3, 2, 1, 1), message(2, 3, 2, null));

        assertEquals(0, notifications().size());
    }
}
