package com.dalvolia.capteursmaison.activity.principale;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dalvolia.capteursmaison.ApplicationCapteursMaison;
import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.GestionnaireMessage;
import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;
import com.dalvolia.capteursmaison.metier.capteur.puit.CapteurPuit;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityPrincipale extends AppCompatActivity {

    // Attribut de classe pour la vue principale et des différents composants
    private LinearLayout linearLayoutPlanAccueil, linearLayoutPlanHistorique;
    private LinearLayout linearLayoutBoutonAccueil, linearLayoutBoutonHistorique;
    private TextView textViewAlerteDerniere24H, textViewEtatPorteGarage, textViewDateHeureEtatPorteGarage, textViewDateHeureDernierMessagePorteGarage, textViewDernierRedemarragePorteGarage, textViewEtatPuit, textViewTendancePuit, textViewHauteurMinPuit, textViewHauteurMaxPuit, textViewDateHeureEtatPuit, textViewDateHeureDernierMessagePuit, textViewDernierRedemarragePuit;
    private TextView textViewBoutonAccueil, textViewBoutonHistorique;
    private ImageView imageViewEtatPorteGarage, imageViewEtatPuit;
    private Switch switchAlertePorteGarage, switchAlertePuit;
    private View viewSeparateurEntete, viewBandePorteGarage, viewBandePuit;
    private ProgressBar progressBarChargement;
    private GraphiqueHistorique24HPuit graphiqueHistorique24HPuit;
    private ImageButton imageButtonRafraichir;

    // Attributs pour l'historique
    private ChipGroup chipGroupFiltreCapteur, chipGroupFiltreType;
    private CheckBox checkBoxMasquerValeursIdentiques;
    private RecyclerView recyclerViewHistorique;
    private AdaptateurHistorique adaptateurHistorique;
    private List<Message> messagesHistoriqueBruts = new ArrayList<>();

    // Exemption d'optimisation de batterie déjà demandée par cette activité
    private boolean exemptionOptimisationBatterieDemandee = false;

    // Lanceur de permission de notification
    private final ActivityResultLauncher<String> demandePermissionNotification = registerForActivityResult(new ActivityResultContracts.RequestPermission(), autorisee -> {
        // A refusal only shows a toast. The request is made again on the next onResume while the
        // permission is still not granted.
        if (!autorisee) {
            // Signaler que les notifications ne pourront pas être afficher.
            Toast.makeText(this, getString(R.string.permissionNotificationRefusee), Toast.LENGTH_LONG).show();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Activer le mode bord à bord (contenu étendu dans toute la zone disponible de l'application à l'intérieur de la barre d'état et de la barre de navigation)
        EdgeToEdge.enable(this);

        // Lier l'activité au fichier d'agencement
        setContentView(R.layout.activity_principale);

        // Instancier les différents composants
        imageButtonRafraichir = findViewById(R.id.imageButtonRafraichir);
        viewSeparateurEntete = findViewById(R.id.viewSeparateurEntete);
        linearLayoutPlanAccueil = findViewById(R.id.linearLayoutPlanAccueil);
        linearLayoutPlanHistorique = findViewById(R.id.linearLayoutPlanHistorique);

        // Plan accueil
        textViewAlerteDerniere24H = findViewById(R.id.textViewAlerteDerniere24H);
        textViewEtatPorteGarage = findViewById(R.id.textViewEtatPorteGarage);
        viewBandePorteGarage = findViewById(R.id.viewBandePorteGarage);
        textViewDateHeureEtatPorteGarage = findViewById(R.id.textViewDateHeureEtatPorteGarage);
        textViewDateHeureDernierMessagePorteGarage = findViewById(R.id.textViewDateHeureDernierMessagePorteGarage);
        textViewDernierRedemarragePorteGarage = findViewById(R.id.textViewDernierRedemarragePorteGarage);
        imageViewEtatPorteGarage = findViewById(R.id.imageViewEtatPorteGarage);
        switchAlertePorteGarage = findViewById(R.id.switchAlertePorteGarage);
        textViewEtatPuit = findViewById(R.id.textViewEtatPuit);
        textViewTendancePuit = findViewById(R.id.textViewTendancePuit);
        viewBandePuit = findViewById(R.id.viewBandePuit);
        textViewDateHeureEtatPuit = findViewById(R.id.textViewDateHeureEtatPuit);
        textViewDateHeureDernierMessagePuit = findViewById(R.id.textViewDateHeureDernierMessagePuit);
        textViewDernierRedemarragePuit = findViewById(R.id.textViewDernierRedemarragePuit);
        imageViewEtatPuit = findViewById(R.id.imageViewEtatPuit);
        switchAlertePuit = findViewById(R.id.switchAlertePuit);
        graphiqueHistorique24HPuit = findViewById(R.id.graphiqueHistorique24HPuit);
        textViewHauteurMinPuit = findViewById(R.id.textViewHauteurMinPuit);
        textViewHauteurMaxPuit = findViewById(R.id.textViewHauteurMaxPuit);

        // Plan historique
        chipGroupFiltreCapteur = findViewById(R.id.chipGroupFiltreCapteur);
        chipGroupFiltreType = findViewById(R.id.chipGroupFiltreType);
        // Every change to a chip or the checkbox filters the last loaded history again. Before any
        // load this list is empty, so nothing is shown.
        chipGroupFiltreCapteur.setOnCheckedStateChangeListener((groupe, idsPuce) -> appliquerFiltres());
        chipGroupFiltreType.setOnCheckedStateChangeListener((groupe, idsPuce) -> appliquerFiltres());
        checkBoxMasquerValeursIdentiques = findViewById(R.id.checkBoxMasquerValeursIdentiques);
        checkBoxMasquerValeursIdentiques.setOnCheckedChangeListener((caseACocher, coche) -> appliquerFiltres());
        recyclerViewHistorique = findViewById(R.id.recyclerViewHistorique);
        adaptateurHistorique = new AdaptateurHistorique();
        recyclerViewHistorique.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewHistorique.setAdapter(adaptateurHistorique);

        // Menu
        linearLayoutBoutonAccueil = findViewById(R.id.linearLayoutBoutonAccueil);
        textViewBoutonAccueil = findViewById(R.id.textViewBoutonAccueil);
        linearLayoutBoutonHistorique = findViewById(R.id.linearLayoutBoutonHistorique);
        textViewBoutonHistorique = findViewById(R.id.textViewBoutonHistorique);

        // Ajouter les listeners
        imageButtonRafraichir.setOnClickListener(vue -> lancerRafraichir());
        linearLayoutBoutonAccueil.setOnClickListener(vue -> afficherPlanAccueil());
        linearLayoutBoutonHistorique.setOnClickListener(vue -> afficherPlanHistorique());
        switchAlertePorteGarage.setOnCheckedChangeListener((boutonToggle, activer) -> {
            // Obtenir le capteur (identifiant 1 : porte de garage) et activer / désactiver l'alerte
            GestionnaireCapteur.retournerInstanceCapteur(this, GestionnaireCapteur.IDCAPTEUR_PORTE_GARAGE).activerDesactiverAlerte(activer);
        });
        switchAlertePuit.setOnCheckedChangeListener((boutonToggle, activer) -> {
            // Identifiant 2 : puit
            GestionnaireCapteur.retournerInstanceCapteur(this, GestionnaireCapteur.IDCAPTEUR_PUIT).activerDesactiverAlerte(activer);
        });

        // Progress bar
        progressBarChargement = findViewById(R.id.progressBarChargement);

        // S'assurer que les services Google Play sont disponibles
        ApplicationCapteursMaison application = (ApplicationCapteursMaison) getApplication();
        // This check runs once at creation and not on each onResume.
        application.verifierGooglePlayServiceDisponible(this);
    }

    /**
     * Appelée à chaque retour sur l'activité. Cette méthode met à jour l'IHM et l'état des capteurs.
     * Elle vérifie aussi les permissions.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Faire un rafraichissement complet des données à chaque retour au premier plan
        lancerRafraichir();

        // Demander l'exemption du doze mode
        demanderExemptionOptimisationBatterie();

        // Vérifier la permission d'affichage de notification
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            demandePermissionNotification.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Rafraichir les données de la vue à partir des informations sur les capteurs
     */
    private void rafraichir() {
        // Récupérer les instances des capteurs (1 : porte de garage, 2 : puit)
        Capteur capteurPorteGarage = GestionnaireCapteur.retournerInstanceCapteur(this, GestionnaireCapteur.IDCAPTEUR_PORTE_GARAGE);
        CapteurPuit capteurPuit = (CapteurPuit) GestionnaireCapteur.retournerInstanceCapteur(this, GestionnaireCapteur.IDCAPTEUR_PUIT);

        // Obtenir l'état des capteurs
        Capteur.InformationEtat informationEtatPorteGarage = capteurPorteGarage.retournerInformationEtat();
        Capteur.InformationEtat informationEtatPuit = capteurPuit.retournerInformationEtat();
        EtatCapteur etatPorteGarage = informationEtatPorteGarage.getDernierEtat();
        EtatCapteur etatPuit = informationEtatPuit.getDernierEtat();

        // Obtenir l'information sur les erreurs
        GestionnaireCapteur.InformationAvertissementErreurSysteme informationAvertissement = GestionnaireCapteur.retournerInformationAvertissementErreurSysteme(this);

        // All three counters at zero means the system is OK. Any non-zero counter builds the
        // warning text instead.
        if (informationAvertissement.getNombreDemarrageErreur() == 0 && informationAvertissement.getNombreDemarrageMiseSousTension() == 0 && informationAvertissement.getNombreErreurLecture() == 0) {
            // Aucune erreur détectée
            textViewAlerteDerniere24H.setText(getString(R.string.etatSystemeOk));
            textViewAlerteDerniere24H.setTextColor(ContextCompat.getColor(this, R.color.status_success));
        } else {
            // Créer dynamiquement le message
            String descriptionAvertissement = "";
            if (informationAvertissement.getNombreDemarrageErreur() > 0) {
                descriptionAvertissement += informationAvertissement.getNombreDemarrageErreur() + " démarrage(s) suite erreur";
            }
            if (informationAvertissement.getNombreDemarrageMiseSousTension() > 0) {
                if (!descriptionAvertissement.isEmpty()) {
                    descriptionAvertissement += ", ";
                }

                // Parts are joined with ", " only when something is already written. For example,
                // 2 error starts and 1 read error give "2 démarrage(s) suite erreur, 1 erreur(s)
                // de lecture survenu(s)".
                descriptionAvertissement += informationAvertissement.getNombreDemarrageMiseSousTension() + " démarrage(s)";
            }
            if (informationAvertissement.getNombreErreurLecture() > 0) {
                if (!descriptionAvertissement.isEmpty()) {
                    descriptionAvertissement += ", ";
                }

                descriptionAvertissement += informationAvertissement.getNombreErreurLecture() + " erreur(s) de lecture";
            }

            // Compléter avec la fin du message
            descriptionAvertissement += " survenu(s)";

            // Afficher le message d'avertissement
            textViewAlerteDerniere24H.setText(descriptionAvertissement);

            // Afficher le message en orange si d'autres démarrages que pour initialisation et en rouge si une erreur est détectée
            if (informationAvertissement.getNombreDemarrageErreur() == 0) {
                textViewAlerteDerniere24H.setTextColor(ContextCompat.getColor(this, R.color.status_warning));
            } else {
                textViewAlerteDerniere24H.setTextColor(ContextCompat.getColor(this, R.color.status_error));
            }
        }

        // Afficher les informations du capteur porte de garage
        textViewEtatPorteGarage.setText(etatPorteGarage.getLibelle());
        viewBandePorteGarage.setBackgroundResource(etatPorteGarage.getBande());
        // A missing timestamp shows the "not retrieved" placeholder instead of being formatted.
        String dateHeureEtatFormater = informationEtatPorteGarage.getDateHeureUTCDernierEtat() != null ? Capteur.formaterDateHeureUtc(informationEtatPorteGarage.getDateHeureUTCDernierEtat()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDateHeureEtatPorteGarage.setText(dateHeureEtatFormater);
        String dateHeureMessageFormatage = informationEtatPorteGarage.getDateHeureUTCDernierMessage() != null ? Capteur.formaterDateHeureUtc(informationEtatPorteGarage.getDateHeureUTCDernierMessage()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDateHeureDernierMessagePorteGarage.setText(dateHeureMessageFormatage);
        String dateHeureDemarrageFormatage = informationEtatPorteGarage.getDateHeureUTCDernierDemarrage() != null ? Capteur.formaterDateHeureUtc(informationEtatPorteGarage.getDateHeureUTCDernierDemarrage()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDernierRedemarragePorteGarage.setText(dateHeureDemarrageFormatage);
        imageViewEtatPorteGarage.setImageResource(etatPorteGarage.getIcone());
        // Setting the switch calls its listener only when the checked state actually changes. Then
        // the listener writes the same value back to the sensor through activerDesactiverAlerte.
        switchAlertePorteGarage.setChecked(capteurPorteGarage.verifierAlerteActivee());

        // Accueil - Afficher les informations du capteur Puit
        if (etatPuit.estErreur()) {
            // Afficher le libellé d'erreur sinon la valeur
            textViewEtatPuit.setText(etatPuit.getLibelle());
        } else {
            textViewEtatPuit.setText(informationEtatPuit.getValeurDernierEtat() + " cm");

            // Accueil - Obtenir les messages valeur des dernières 24 heures
            List<Message> messages24Heures = capteurPuit.retournerMessagesValeurDernieres24h();

            // Accueil - Calculer la tendance
            Integer tendancePuit = CapteurPuit.calculerTendance1h(messages24Heures);
            // The trend is in cm per hour. null means it could not be computed. Above 5 is red,
            // for example +7. From 1 to 5 is orange. Below 0 is green. Exactly 0 uses the primary
            // color.
            if (tendancePuit == null) {
                textViewTendancePuit.setText(getString(R.string.valeurNonRecuperee));
                textViewTendancePuit.setTextColor(ContextCompat.getColor(this, R.color.on_surface));
            } else if (tendancePuit > 5) {
                textViewTendancePuit.setText("+" + tendancePuit + " cm/h");
                textViewTendancePuit.setTextColor(ContextCompat.getColor(this, R.color.status_error));
            } else if (tendancePuit > 0) {
                textViewTendancePuit.setText("+" + tendancePuit + " cm/h");
                textViewTendancePuit.setTextColor(ContextCompat.getColor(this, R.color.status_warning));
            } else if (tendancePuit < 0) {
                textViewTendancePuit.setText(tendancePuit + " cm/h");
                textViewTendancePuit.setTextColor(ContextCompat.getColor(this, R.color.status_success));
            } else {
                textViewTendancePuit.setText("0 cm/h");
                textViewTendancePuit.setTextColor(ContextCompat.getColor(this, R.color.primary));
            }
        }

        // Accueil - Afficher la barre de couleur en fonction de la valeur (plage de valeur)
        viewBandePuit.setBackgroundResource(etatPuit.getBande());

        // Accueil - Afficher les dates de dernier message, dernier état et dernier démarrage
        String dateHeureEtatFormaterPuit = informationEtatPuit.getDateHeureUTCDernierEtat() != null ? Capteur.formaterDateHeureUtc(informationEtatPuit.getDateHeureUTCDernierEtat()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDateHeureEtatPuit.setText(dateHeureEtatFormaterPuit);
        String dateHeureMessageFormatagePuit = informationEtatPuit.getDateHeureUTCDernierMessage() != null ? Capteur.formaterDateHeureUtc(informationEtatPuit.getDateHeureUTCDernierMessage()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDateHeureDernierMessagePuit.setText(dateHeureMessageFormatagePuit);
        String dateHeureDemarrageFormatagePuit = informationEtatPuit.getDateHeureUTCDernierDemarrage() != null ? Capteur.formaterDateHeureUtc(informationEtatPuit.getDateHeureUTCDernierDemarrage()) : getString(R.string.etatDateHeureNonRecupere);
        textViewDernierRedemarragePuit.setText(dateHeureDemarrageFormatagePuit);

        // Accueil - Afficher l'icone en fonction de l'état du puit
        imageViewEtatPuit.setImageResource(etatPuit.getIcone());

        // Accueil - Afficher / tenir l'alerte à jour
        switchAlertePuit.setChecked(capteurPuit.verifierAlerteActivee());

        // Accueil - Tracer le graphique
        List<Message> historique24HPuit = capteurPuit.retournerMessagesValeurDernieres24h();
        CapteurPuit.PlageValeur plageValeur = CapteurPuit.retournerPlageValeur(historique24HPuit);
        graphiqueHistorique24HPuit.rafraichirDepuisMessageValeur(historique24HPuit);
        // If there are no values in the 24 h window, min and max are null and the placeholder is
        // shown.
        String valeurMinPuit = plageValeur.getMin() != null ? plageValeur.getMin().toString() : getString(R.string.valeurNonRecuperee);
        textViewHauteurMinPuit.setText(valeurMinPuit);
        String valeurMaxPuit = plageValeur.getMax() != null ? plageValeur.getMax().toString() : getString(R.string.valeurNonRecuperee);
        textViewHauteurMaxPuit.setText(valeurMaxPuit);

        // Shown only after a successful refresh. Failures go through the error dialog instead.
        Toast.makeText(this, getString(R.string.recuperationDonneeEffectuee), Toast.LENGTH_SHORT).show();
    }

    private void lancerRafraichir() {
        // The progress bar stays visible until one of the two callbacks hides it.
        progressBarChargement.setVisibility(View.VISIBLE);
        GestionnaireMessage.traiterDemandeRecuperationManuelle(this, this::terminerRafraichissementAvecSucces, this::terminerRafraichissementAvecEchec);
    }

    private void terminerRafraichissementAvecSucces() {
        progressBarChargement.setVisibility(View.GONE);
        rafraichir();
    }

    private void terminerRafraichissementAvecEchec(Exception exception) {
        progressBarChargement.setVisibility(View.GONE);
        afficherErreurRecuperationDonnee(exception);
    }

    /**
     * Afficher le plan "Accueil" et mettre en place le style associée.
     */
    private void afficherPlanAccueil() {
        // Positionner et afficher les composants associés à la vue principale
        textViewAlerteDerniere24H.setVisibility(View.VISIBLE);
        viewSeparateurEntete.setVisibility(View.VISIBLE);
        linearLayoutPlanAccueil.setVisibility(View.VISIBLE);
        linearLayoutPlanHistorique.setVisibility(View.GONE);
        linearLayoutBoutonAccueil.setBackgroundResource(R.drawable.fond_menu_actif);
        textViewBoutonAccueil.setTextColor(ContextCompat.getColor(this, R.color.on_primary_container));
        TextViewCompat.setCompoundDrawableTintList(textViewBoutonAccueil, ContextCompat.getColorStateList(this, R.color.on_primary_container));
        linearLayoutBoutonHistorique.setBackground(null);
        textViewBoutonHistorique.setTextColor(ContextCompat.getColor(this, R.color.on_surface));
        TextViewCompat.setCompoundDrawableTintList(textViewBoutonHistorique, ContextCompat.getColorStateList(this, R.color.on_surface));
        imageButtonRafraichir.setVisibility(View.VISIBLE);
    }

    /**
     * Afficher le plan "Historique" et mettre en place le style associée.
     */
    private void afficherPlanHistorique() {
        // Positionner et afficher les composants associés à la vue Historique
        textViewAlerteDerniere24H.setVisibility(View.GONE);
        viewSeparateurEntete.setVisibility(View.GONE);
        linearLayoutPlanAccueil.setVisibility(View.GONE);
        linearLayoutPlanHistorique.setVisibility(View.VISIBLE);
        linearLayoutBoutonAccueil.setBackground(null);
        textViewBoutonAccueil.setTextColor(ContextCompat.getColor(this, R.color.on_surface));
        TextViewCompat.setCompoundDrawableTintList(textViewBoutonAccueil, ContextCompat.getColorStateList(this, R.color.on_surface));
        linearLayoutBoutonHistorique.setBackgroundResource(R.drawable.fond_menu_actif);
        textViewBoutonHistorique.setTextColor(ContextCompat.getColor(this, R.color.on_primary_container));
        TextViewCompat.setCompoundDrawableTintList(textViewBoutonHistorique, ContextCompat.getColorStateList(this, R.color.on_primary_container));
        // Refresh is hidden on the history screen. History is reloaded every time this screen is
        // opened.
        imageButtonRafraichir.setVisibility(View.GONE);

        // Loads the history after the screen is switched, so the list stays visible while the
        // fetch runs.
        chargerHistorique();
    }

    /**
     * Méthode utilitaire pour afficher une alerte dans le cas où une erreur survient lors de la récupération
     * d'une donnée.
     *
     * @param exception exception levée.
     */
    private void afficherErreurRecuperationDonnee(Exception exception) {
        String libelleOk = getString(R.string.ok);
        MaterialAlertDialogBuilder constructeurAlerte = new MaterialAlertDialogBuilder(this);
        // The dialog text comes from exception.getMessage(), so an exception without a message
        // shows an empty body.
        constructeurAlerte.setIcon(R.drawable.erreur).setTitle(getString(R.string.erreurRecuperationDonneeManuelle)).setMessage(exception.getMessage()).setPositiveButton(libelleOk, (dialog, option) -> dialog.dismiss()).show();
    }

    /**
     * Lancer le chargement de l'historique des derniers messages
     */
    private void chargerHistorique() {
        progressBarChargement.setVisibility(View.VISIBLE);
        // A failed history load uses the same handler as a failed refresh. It hides the progress
        // bar and shows the same error dialog.
        GestionnaireMessage.traiterDemandeHistorique(this, this::terminerChargementHistoriqueAvecSucces, this::terminerRafraichissementAvecEchec);
    }

    private void terminerChargementHistoriqueAvecSucces(List<Message> messages) {
        progressBarChargement.setVisibility(View.GONE);
        // The raw list is kept so that chip or checkbox changes can filter again without fetching
        // the data a second time.
        messagesHistoriqueBruts = messages;
        appliquerFiltres();
    }

    /**
     * Lire les puces actives, appliquer les filtres et, si la case est cochée, masquer les messages valeur consécutifs
     * de même correspondance d'état.
     */
    private void appliquerFiltres() {
        // Obtenir l'ensemble des id capteur et des types de message cochés/sélectionnés
        List<Integer> idsCapteursCoches = chipGroupFiltreCapteur.getCheckedChipIds();
        List<Integer> idsTypesCoches = chipGroupFiltreType.getCheckedChipIds();

        // Filtrer les messages selon les puces actives
        // (capteurs : 1 porte de garage, 2 puit ; types : 1 démarrage, 2 valeur, 3 heartbeat)
        List<Message> messagesFiltres = new ArrayList<>();
        for (Message message : messagesHistoriqueBruts) {
            // A message is shown only if both its sensor chip and its type chip are checked. If no
            // chip is checked in a group, the list comes out empty. Sensor ids other than 1 and 2,
            // and types other than 1 to 3, are never shown.
            boolean capteurActive = (message.getIDCapteur() == GestionnaireCapteur.IDCAPTEUR_PORTE_GARAGE && idsCapteursCoches.contains(R.id.chipFiltreCapteurPorteGarage)) || (message.getIDCapteur() == GestionnaireCapteur.IDCAPTEUR_PUIT && idsCapteursCoches.contains(R.id.chipFiltreCapteurPuit));
            boolean typeActive = (message.getType() == Message.TYPE_DEMARRAGE && idsTypesCoches.contains(R.id.chipFiltreTypeDemarrage)) || (message.getType() == Message.TYPE_HEARTBEAT && idsTypesCoches.contains(R.id.chipFiltreTypeHeartbeat)) || (message.getType() == Message.TYPE_VALEUR && idsTypesCoches.contains(R.id.chipFiltreTypeValeur));

            if (capteurActive && typeActive) {
                messagesFiltres.add(message);
            }
        }

        // Appliquer le traitement sur la suppression des messages identique si la checkbox est activée
        List<Message> messagesAffiches;
        // The same-value masking runs after the chip filters, so runs are measured only over the
        // value messages still visible.
        if (checkBoxMasquerValeursIdentiques.isChecked()) {
            // Masquer les messages valeur consécutifs de même correspondance d'état
            messagesAffiches = this.filtrerValeursIdentiquesConsecutives(messagesFiltres);
        } else {
            messagesAffiches = messagesFiltres;
        }

        adaptateurHistorique.setMessages(messagesAffiches);
    }

    /**
     * Supprimer les messages valeur d'une plage de même correspondance d'état, en ne gardant que le premier et le dernier message de chaque plage.
     * Les messages non valeurs ne sont pas soumis au traitement et sont toujours conservés.
     * */
    private List<Message> filtrerValeursIdentiquesConsecutives(List<Message> messages) {
        // Ensemble des messages à conserver, comparés par identité (== au lieu de equals())
        Set<Message> messagesConserves = Collections.newSetFromMap(new IdentityHashMap<>());
        Map<Long, EtatCapteur> dernierEtatParCapteur = new HashMap<>();
        // Dernier message par capteur pour pouvoir inclure la fin de chaque plage
        Map<Long, Message> dernierMessageParCapteur = new HashMap<>();

        for (Message message : messages) {
            // Seuls les messages valeur (type 2) sont traités
            if (message.getType() != Message.TYPE_VALEUR) {
                continue;
            }

            long idCapteur = message.getIDCapteur();

            // Obtenir la correspondance d'état du capteur selon la valeur du message en cours de traitement
            EtatCapteur correspondanceEtat = GestionnaireCapteur.retournerInstanceCapteur(this, idCapteur).determinerEtatValeur(message);
            // Correspondance d'état de la plage en cours pour ce capteur
            EtatCapteur dernierCorrespondanceEtat = dernierEtatParCapteur.get(idCapteur);

            // Premier message valeur de ce capteur ou changement d'état par rapport à la plage en cours
            if (dernierCorrespondanceEtat == null || correspondanceEtat != dernierCorrespondanceEtat) {
                Message precedent = dernierMessageParCapteur.get(idCapteur);
                if (precedent != null) {
                    // Conserver le dernier message de la plage précédente
                    messagesConserves.add(precedent);
                }
                // Conserver le premier message de la nouvelle plage
                messagesConserves.add(message);
                dernierEtatParCapteur.put(idCapteur, correspondanceEtat);
            }
            // Updated on every value message, so at a state change it still holds the last message
            // of the run that just ended.
            dernierMessageParCapteur.put(idCapteur, message);
        }

        // Le dernier message valeur de chaque capteur est toujours inclus
        messagesConserves.addAll(dernierMessageParCapteur.values());

        // Filtrer sur la base du Set pour préserver l'ordre de la liste
        List<Message> resultat = new ArrayList<>();
        // The output is rebuilt from the original list, not from the set, because an
        // IdentityHashMap does not keep insertion order.
        for (Message message : messages) {
            if (message.getType() == Message.TYPE_VALEUR && !messagesConserves.contains(message)) {
                continue;
            }
            resultat.add(message);
        }

        return resultat;
    }

    /**
     * Vérifier que l'application est exclue des optimisations de batterie (doze mode / App standby)
     * et, sinon, demander l'exemption à l'utilisateur.
     */
    private void demanderExemptionOptimisationBatterie() {
        // Vérifier si déjà exempté
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The system dialog opens only when the app is not yet exempt, and once per activity, so
        // declining it does not reopen it on each return to the activity.
        if (!exemptionOptimisationBatterieDemandee && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            exemptionOptimisationBatterieDemandee = true;
            // Ouvrir la boîte de dialogue système de demande d'exemption
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // This intent expects a "package:" URI naming this app. Without it, the system does
            // not know which app the request is for.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }
}
