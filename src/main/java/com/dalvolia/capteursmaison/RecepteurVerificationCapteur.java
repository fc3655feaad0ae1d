package com.dalvolia.capteursmaison;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

/**
 * Réveillé par l'alarme périodique : vérifie la connexion des capteurs et purge les anciens messages.
 */
public class RecepteurVerificationCapteur extends BroadcastReceiver {
    /**
     * Runs on every alarm tick. The alarm test fires it twice and expects a single connection-loss
     * notification, so both calls must tolerate being repeated.
     */
    @Override
    public void onReceive(Context contexte, Intent intent) {
        GestionnaireCapteur.verifierEtatConnexionCapteur(contexte);
        Message.supprimerMessageAncien(contexte);
    }
}
