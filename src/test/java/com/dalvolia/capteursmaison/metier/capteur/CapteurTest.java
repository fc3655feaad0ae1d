/*
 * Robolectric tests of shared sensor behaviour: the connection-loss alert and the display of UTC
 * times. The first test ages the last stored message by dating it some minutes before now. It then
 * calls verifierEtatConnexion on the garage-door sensor and counts the posted notifications, so it
 * needs the sensors reset and the alert switched on first. The second test changes the JVM default
 * time zone and puts it back in a finally block.
 */
package com.dalvolia.capteursmaison.metier.capteur;

import static com.dalvolia.capteursmaison.OutilsTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dalvolia.capteursmaison.OutilsTest;
import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CapteurTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Both timestamps are set minutesAvant minutes before now, in Instant.toString UTC form. Type
     * 3 with no values has the same shape as the heartbeat in CapteurPorteGarageTest.
     */
    private void enregistrer(long iDMessage, long minutesAvant) {
        String dateHeure = Instant.now().minus(minutesAvant, ChronoUnit.MINUTES).toString();
        new Message(application, iDMessage, 1, 3, dateHeure, dateHeure, null, null).enregistrer();
    }

    @Test
    public void perteDeConnexionNotifieeUneFoisParPerte() throws Exception {
        // The reset comes first so that state left by an earlier test cannot change the counts.
        OutilsTest.reinitialiserCapteurs();
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Capteur capteurPorteGarage = GestionnaireCapteur.retournerInstanceCapteur(application, GestionnaireCapteur.IDCAPTEUR_PORTE_GARAGE);
        capteurPorteGarage.activerDesactiverAlerte(true);

        // With the only message six minutes old, two checks in a row must give one notification,
        // not two.
        enregistrer(1, 6);
        capteurPorteGarage.verifierEtatConnexion();
        capteurPorteGarage.verifierEtatConnexion();
        assertEquals(1, notifications().size());

        // Les messages reviennent, puis se taisent de nouveau : nouvelle perte, nouvelle notification
        enregistrer(2, 0);
        // A message dated now ends the loss, and no new notification is expected.
        capteurPorteGarage.verifierEtatConnexion();
        assertEquals(1, notifications().size());
        // Message 3, the highest ID, is dated six minutes back while message 2 is from now. The
        // expected second notification shows the check does not go by the newest date, which would
        // be message 2.
        enregistrer(3, 6);
        capteurPorteGarage.verifierEtatConnexion();
        assertEquals(2, notifications().size());
    }

    @Test
    public void heureDeParisEtHeureLocaleSiLeDecalageDiffere() {
        TimeZone fuseauInitial = TimeZone.getDefault();
        try {
            // Paris is UTC+2 in July, so 06:30Z shows as 08:30 in day/month form, alone because
            // the device zone agrees.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
            assertEquals("12/07 08:30", Capteur.formaterDateHeureUtc("2026-07-12T06:30:00Z"));
            // New York is UTC-4 in July, so the Paris time comes first and the local 02:30 is
            // added under a "Locale :" line.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals("12/07 08:30\nLocale :\n12/07 02:30", Capteur.formaterDateHeureUtc("2026-07-12T06:30:00Z"));
        } finally {
            TimeZone.setDefault(fuseauInitial);
        }
    }
}
