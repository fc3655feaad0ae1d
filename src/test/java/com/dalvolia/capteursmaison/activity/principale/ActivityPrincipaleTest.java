/*
 * Drives the main activity under Robolectric against the stub web service and checks what a
 * refresh shows. This covers home-screen values, the unreachable-service dialog, notifications,
 * the history list and its filters, and the 24-hour warning line. Each test serves a message list
 * with OutilsTest.servirMessages and starts the activity, which refreshes at start-up. It waits
 * for the progress bar to disappear before reading any view. Messages are listed newest first with
 * ages in minutes; sensor 1 appears as the garage door and sensor 2 as the well. Static sensors
 * are cleared before each test, and the web service is stopped once after the class.
 */
package com.dalvolia.capteursmaison.activity.principale;

import static com.dalvolia.capteursmaison.OutilsTest.attendreFinChargement;
import static com.dalvolia.capteursmaison.OutilsTest.message;
import static com.dalvolia.capteursmaison.OutilsTest.servirMessages;
import static com.dalvolia.capteursmaison.OutilsTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolia.capteursmaison.OutilsTest;
import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

    /**
     * Returns only once the start-up refresh has finished, so the views hold its result.
     */
    private static ActivityPrincipale demarrerEtAttendreRafraichissement() throws InterruptedException {
        ActivityPrincipale activite = Robolectric.buildActivity(ActivityPrincipale.class).setup().get();
        attendreFinChargement(activite);
        return activite;
    }

    private static String texte(ActivityPrincipale activite, int id) {
        return ((TextView) activite.findViewById(id)).getText().toString();
    }

    @Test
    public void demarrageEtRafraichissementAfficheLesCapteurs() throws Exception {
        // Door: startup at 120 min, closed at 10 min, open at 1 min. Well: 70 at 90 min, 55 at 30
        // min, 48 at 1 min, plus a heartbeat at 2 min.
        servirMessages(
                message(7, 1, 2, 1, 1, 1),
                message(6, 2, 2, 1, 1, 48),
                message(5, 2, 3, 2, null, null),
                message(4, 1, 2, 10, 1, 0),
                message(3, 2, 2, 30, 1, 55),
                message(2, 2, 2, 90, 1, 70),
                message(1, 1, 1, 120, null, 2));

        // The controller is kept so that the activity can be paused and resumed later.
        ActivityController<ActivityPrincipale> controleur = Robolectric.buildActivity(ActivityPrincipale.class).setup();
        ActivityPrincipale activite = controleur.get();
        attendreFinChargement(activite);

        assertEquals("Ouverte", texte(activite, R.id.textViewEtatPorteGarage));
        assertEquals("48 cm", texte(activite, R.id.textViewEtatPuit));
        // 48 now minus 70, the first reading at least an hour old, gives -22 cm/h; the min and max
        // are taken over 48, 55 and 70.
        assertEquals("-22 cm/h", texte(activite, R.id.textViewTendancePuit));
        assertEquals("48", texte(activite, R.id.textViewHauteurMinPuit));
        assertEquals("70", texte(activite, R.id.textViewHauteurMaxPuit));
        // Message 1 is a startup with valeur 2, which is counted as a startup after an error.
        assertEquals("1 démarrage(s) suite erreur survenu(s)", texte(activite, R.id.textViewAlerteDerniere24H));
        // The last stored ID is that of the newest served message.
        assertEquals(Long.valueOf(7), Message.retournerIDDernierMessage(activite));
        // Démarrage : permission de notification et exemption d'optimisation de batterie demandées
        assertTrue(Arrays.asList(shadowOf(activite).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(actionsLancees(activite).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
        // Services Google Play absents sous Robolectric : l'utilisateur est invité à corriger
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Exemption refusée : au retour sur l'activité, la demande n'est pas rouverte
        controleur.pause().resume();
        attendreFinChargement(activite);
        assertFalse(actionsLancees(activite).contains(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));
    }

    private static List<String> actionsLancees(ActivityPrincipale activite) {
        List<String> actionsLancees = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so a second call lists only the
        // activities started since the first call.
        for (Intent intent; (intent = shadowOf(activite).getNextStartedActivity()) != null; ) {
            actionsLancees.add(intent.getAction());
        }
        return actionsLancees;
    }

    @Test
    public void serviceWebInjoignableAfficheLErreur() throws Exception {
        // With the server stopped, the start-up refresh fails and ClientWebservice's "Service web
        // injoignable" message must reach the dialog.
        OutilsTest.arreterServiceWeb();

        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();

        Dialog dialogue = ShadowDialog.getLatestDialog();
        assertTrue(dialogue.isShowing());
        assertTrue(((TextView) dialogue.findViewById(android.R.id.message)).getText().toString().startsWith("Service web injoignable"));
    }

    private static String titre(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    /** Les lignes de l'historique telles que l'adaptateur les lie (ligne, puis sous-ligne). */
    private static List<TextView> lignesHistorique(ActivityPrincipale activite) {
        RecyclerView recyclerView = activite.findViewById(R.id.recyclerViewHistorique);
        // The raw adapter type lets bindViewHolder accept the holder whatever holder class the
        // adapter declares.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adaptateur = (RecyclerView.Adapter<RecyclerView.ViewHolder>) recyclerView.getAdapter();
        List<TextView> lignes = new ArrayList<>();
        for (int position = 0; position < adaptateur.getItemCount(); position++) {
            // A fresh holder of view type 0 is made and bound for each position, so rows are read
            // even when the RecyclerView has not laid them out.
            RecyclerView.ViewHolder porteur = adaptateur.createViewHolder(recyclerView, 0);
            adaptateur.bindViewHolder(porteur, position);
            lignes.add(porteur.itemView.findViewById(R.id.textViewLigneHistorique));
        }
        return lignes;
    }

    private static String texteLigne(TextView ligne) {
        // The sub-line is looked up in the row TextView's parent, so both views must share that
        // parent.
        return ligne.getText() + " | " + ((TextView) ((View) ligne.getParent()).findViewById(R.id.textViewSousLigneHistorique)).getText();
    }

    private static ActivityPrincipale ouvrirHistorique() throws Exception {
        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();
        // Opening the history starts a load of its own, which is awaited like the refresh.
        activite.findViewById(R.id.linearLayoutBoutonHistorique).performClick();
        attendreFinChargement(activite);
        return activite;
    }

    @Test
    public void alerteActiveeSeuleNotifieSonCapteur() throws Exception {
        // Notifications are asserted below, so the runtime permission is granted on the
        // application before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The list is empty, so the start-up refresh stores nothing, while the server is left
        // running for the later refresh.
        servirMessages();
        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();
        Switch switchAlertePorteGarage = activite.findViewById(R.id.switchAlertePorteGarage);
        // Only the door alert is switched on, and this happens before any door change arrives.
        switchAlertePorteGarage.performClick();

        // Porte fermée puis ouverte, puit qui change de niveau : seule l'alerte de la porte est activée
        rafraichirAvec(activite, message(4, 1, 2, 1, 1, 1), message(3, 2, 2, 2, 1, 30), message(2, 1, 2, 3, 1, 0), message(1, 2, 2, 4, 1, 70));

        // The door going from closed 0 to open 1 notifies; the well going from 70 to 30 stays
        // silent because its alert is off.
        assertEquals(1, notifications().size());
        assertEquals("porte garage : Détection ouverture porte", titre(notifications().get(0)));
        assertEquals("channelCapteursMaison", notifications().get(0).getChannelId());
        assertTrue(switchAlertePorteGarage.isChecked());
        assertFalse(((Switch) activite.findViewById(R.id.switchAlertePuit)).isChecked());
    }

    @Test
    public void historiqueListeLesMessagesEtRevientALAccueil() throws Exception {
        // Newest first: a well read error (etatValeur -1), a well reading of 48 cm, a door
        // heartbeat and a door startup.
        servirMessages(message(4, 2, 2, 1, -1, null), message(3, 2, 2, 2, 1, 48), message(2, 1, 3, 3, null, null), message(1, 1, 1, 4, null, 1));

        ActivityPrincipale activite = ouvrirHistorique();

        assertEquals(View.VISIBLE, activite.findViewById(R.id.linearLayoutPlanHistorique).getVisibility());
        List<TextView> lignes = lignesHistorique(activite);
        assertEquals(4, lignes.size());
        assertTrue(texteLigne(lignes.get(0)).contains("—  Valeur erronée | Serveur : "));
        // The read-error row takes the error colour and gets a start drawable.
        assertEquals(ContextCompat.getColor(activite, R.color.status_error), lignes.get(0).getCurrentTextColor());
        assertNotNull(lignes.get(0).getCompoundDrawablesRelative()[0]);
        assertTrue(texteLigne(lignes.get(1)).contains("—  48 cm | Serveur : "));
        assertTrue(texteLigne(lignes.get(2)).contains("—  Heartbeat | "));
        assertTrue(texteLigne(lignes.get(3)).contains("—  Démarrage | "));
        // The sub-line shows the server time and then the local time, each as two two-digit date
        // parts followed by an eight-character clock time.
        assertTrue(texteLigne(lignes.get(3)).matches("(?s).*Serveur : \\d\\d/\\d\\d [\\d:]{8} — Local : \\d\\d/\\d\\d [\\d:]{8}"));
        assertEquals(Long.valueOf(4), Message.retournerIDDernierMessage(activite));

        activite.findViewById(R.id.linearLayoutBoutonAccueil).performClick();
        assertEquals(View.VISIBLE, activite.findViewById(R.id.linearLayoutPlanAccueil).getVisibility());
        assertEquals(View.GONE, activite.findViewById(R.id.linearLayoutPlanHistorique).getVisibility());
    }

    @Test
    public void filtresDeLHistorique() throws Exception {
        // Porte : fermée x3 puis ouverte ; puit : une valeur ; un heartbeat de la porte
        servirMessages(message(6, 1, 2, 1, 1, 1), message(5, 1, 2, 2, 1, 0), message(4, 1, 3, 3, null, null),
                message(3, 1, 2, 4, 1, 0), message(2, 2, 2, 5, 1, 48), message(1, 1, 2, 6, 1, 0));
        ActivityPrincipale activite = ouvrirHistorique();

        // Hides the well, leaving the five door messages.
        activite.findViewById(R.id.chipFiltreCapteurPuit).performClick();
        assertEquals(5, lignesHistorique(activite).size());

        // Hiding heartbeats drops message 4; the second click shows it again.
        activite.findViewById(R.id.chipFiltreTypeHeartbeat).performClick();
        assertEquals(4, lignesHistorique(activite).size());
        activite.findViewById(R.id.chipFiltreTypeHeartbeat).performClick();

        // Masquer les valeurs identiques : la plage fermée 3-1 ne garde que 5 et 1, le heartbeat reste
        ((CheckBox) activite.findViewById(R.id.checkBoxMasquerValeursIdentiques)).setChecked(true);
        // Door rows, newest first: 6 open, 5 closed, 4 heartbeat, 3 closed, 1 closed. Row 3 is
        // dropped because the heartbeat does not break the closed run.
        List<TextView> lignes = lignesHistorique(activite);
        assertEquals(4, lignes.size());
        assertTrue(texteLigne(lignes.get(0)).contains("Ouverte"));
        assertTrue(texteLigne(lignes.get(1)).contains("Fermée"));
        assertTrue(texteLigne(lignes.get(2)).contains("Heartbeat"));
        assertTrue(texteLigne(lignes.get(3)).contains("Fermée"));
    }

    private static void rafraichirAvec(ActivityPrincipale activite, String... messages) throws Exception {
        // The stub rereads its file on each request, so the refresh fetches this new list.
        servirMessages(messages);
        activite.findViewById(R.id.imageButtonRafraichir).performClick();
        attendreFinChargement(activite);
    }

    private static int couleur(ActivityPrincipale activite, int id) {
        return ((TextView) activite.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void ligneDAvertissementDesDernieres24Heures() throws Exception {
        // One normal startup (valeur 1) from two minutes ago gives the line the warning colour.
        servirMessages(message(1, 1, 1, 2, null, 1));
        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();
        assertEquals("1 démarrage(s) survenu(s)", texte(activite, R.id.textViewAlerteDerniere24H));
        assertEquals(ContextCompat.getColor(activite, R.color.status_warning), couleur(activite, R.id.textViewAlerteDerniere24H));

        // Démarrages : 2 et 4 sur erreur, 3 (bouton reset) dans aucun compte, 2 de plus de 24 h ignoré ;
        // une lecture en erreur, une lecture correcte
        rafraichirAvec(activite, message(1, 1, 1, 2, null, 1), message(2, 2, 1, 2, null, 2), message(3, 1, 1, 2, null, 4),
                message(4, 2, 1, 2, null, 3), message(5, 1, 1, 25 * 60, null, 2), message(6, 2, 2, 1, -1, null), message(7, 2, 2, 1, 1, 50));
        // Within 24 hours, valeur 2 and 3 are startups after errors, 1 is a plain startup and 4 is
        // in no count. Message 6 adds a read error, and message 5 is ignored as 25 hours old.
        assertEquals("2 démarrage(s) suite erreur, 1 démarrage(s), 1 erreur(s) de lecture survenu(s)", texte(activite, R.id.textViewAlerteDerniere24H));
        // With error counts present, the line uses the error colour instead of the warning colour.
        assertEquals(ContextCompat.getColor(activite, R.color.status_error), couleur(activite, R.id.textViewAlerteDerniere24H));
    }

    @Test
    public void couleurDeLaTendanceDuPuit() throws Exception {
        // Tendance : valeur la plus récente (plus grand IDMessage) moins la première d'au moins une heure
        List<String> messages = new ArrayList<>(Arrays.asList(message(1, 2, 2, 1, 1, 60)));
        servirMessages(messages.toArray(new String[0]));
        ActivityPrincipale activite = demarrerEtAttendreRafraichissement();
        // With a single reading one minute old there is no reading at least an hour old, so no
        // tendency is shown.
        assertEquals("—", texte(activite, R.id.textViewTendancePuit));
        assertEquals(ContextCompat.getColor(activite, R.color.on_surface), couleur(activite, R.id.textViewTendancePuit));

        // Reference reading: 70 cm, 90 minutes old.
        messages.add(message(2, 2, 2, 90, 1, 70));
        Object[][] attendus = {{76, "+6 cm/h", R.color.status_error}, {75, "+5 cm/h", R.color.status_warning}, {69, "-1 cm/h", R.color.status_success}, {70, "0 cm/h", R.color.primary}};
        long iDMessage = 3;
        for (Object[] attendu : attendus) {
            // Each round appends a newer reading with a higher ID. 76 gives +6 in the error
            // colour, 75 gives +5 in warning, 69 gives -1 in success, and 70 gives 0 in primary.
            messages.add(message(iDMessage++, 2, 2, 1, 1, (Integer) attendu[0]));
            rafraichirAvec(activite, messages.toArray(new String[0]));
            assertEquals(attendu[1], texte(activite, R.id.textViewTendancePuit));
            assertEquals(ContextCompat.getColor(activite, (Integer) attendu[2]), couleur(activite, R.id.textViewTendancePuit));
        }
    }

    @Test
    public void valeursIdentiquesMasqueesParCapteurQuandLesPlagesSEntrecroisent() throws Exception {
        // Du plus récent au plus ancien : puit 30 (haut), porte fermée, puit 45, porte fermée, puit 46
        // (moyen), porte fermée, puit 47 (moyen)
        servirMessages(message(7, 2, 2, 1, 1, 30), message(6, 1, 2, 2, 1, 0), message(5, 2, 2, 3, 1, 45), message(4, 1, 2, 4, 1, 0),
                message(3, 2, 2, 5, 1, 46), message(2, 1, 2, 6, 1, 0), message(1, 2, 2, 7, 1, 47));
        // Duplicates are hidden per sensor even though the two sensors' rows alternate. The door's
        // closed run 6, 4, 2 keeps 6 and 2, and the well's 45, 46, 47 keeps 45 and 47.
        ActivityPrincipale activite = ouvrirHistorique();

        ((CheckBox) activite.findViewById(R.id.checkBoxMasquerValeursIdentiques)).setChecked(true);

        List<String> lignes = new ArrayList<>();
        for (TextView ligne : lignesHistorique(activite)) {
            // Keeps only the text after the em dash and two spaces, that is, the value part of the
            // row.
            lignes.add(ligne.getText().toString().replaceAll("(?s).*—  ", ""));
        }
        assertEquals(Arrays.asList("30 cm", "Fermée", "45 cm", "Fermée", "47 cm"), lignes);
    }
}
