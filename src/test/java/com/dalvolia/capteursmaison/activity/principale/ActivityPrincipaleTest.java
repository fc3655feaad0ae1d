package com.dalvolia.capteursmaison.activity.principale;

import static com.dalvolia.capteursmaison.OutilsTest.attendre;
import static com.dalvolia.capteursmaison.OutilsTest.message;
import static com.dalvolia.capteursmaison.OutilsTest.servirMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.dalvolia.capteursmaison.OutilsTest;
import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityPrincipaleTest {

    @Before
    public void avant() throws Exception {
        OutilsTest.reinitialiserCapteurs();
    }

    @AfterClass
    public static void apres() throws Exception {
        OutilsTest.arreterServiceWeb();
    }

    private static ActivityPrincipale demarrerEtAttendreRafraichissement() throws InterruptedException {
        ActivityPrincipale activite = Robolectric.buildActivity(ActivityPrincipale.class).setup().get();
        attendre(() -> activite.findViewById(R.id.progressBarChargement).getVisibility() == View.GONE);
        return activite;
    }

    private static String texte(ActivityPrincipale activite, int id) {
        return ((TextView) activite.findViewById(id)).getText().toString();
    }

    @Test
    public void demarrageEtRafraichissementAfficheLesCapteurs() throws Exception {
        servirMessages(
                message(7, 1, 2, 1, 1, 1),
                message(6, 2, 2, 1, 1, 48),
                message(5, 2, 3, 2, null, null),
                message(4, 1, 2, 10, 1, 0),
                message(3, 2, 2, 30, 1, 55),
                message(2, 2, 2, 90, 1, 70),
                message(1, 1, 1, 120, null, 2));

        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();

        assertEquals("Ouverte", texte(activite, R.id.textViewEtatPorteGarage));
        assertEquals("48 cm", texte(activite, R.id.textViewEtatPuit));
        assertEquals("-22 cm/h", texte(activite, R.id.textViewTendancePuit));
        assertEquals("48", texte(activite, R.id.textViewHauteurMinPuit));
        assertEquals("70", texte(activite, R.id.textViewHauteurMaxPuit));
        assertEquals("1 démarrage(s) suite erreur survenu(s)", texte(activite, R.id.textViewAlerteDerniere24H));
        assertEquals(Long.valueOf(7), Message.retournerIDDernierMessage(activite));
        // Démarrage : permission de notification et exemption d'optimisation de batterie demandées
        assertTrue(Arrays.asList(shadowOf(activite).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        List<String> actionsLancees = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(activite).getNextStartedActivity()) != null; ) {
            actionsLancees.add(intent.getAction());
        }
        assertTrue(actionsLancees.contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    @Test
    public void serviceWebInjoignableAfficheLErreur() throws Exception {
        OutilsTest.arreterServiceWeb();

        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();

        Dialog dialogue = ShadowDialog.getLatestDialog();
        assertTrue(dialogue.isShowing());
        assertTrue(((TextView) dialogue.findViewById(android.R.id.message)).getText().toString().startsWith("Service web injoignable"));
    }
}
