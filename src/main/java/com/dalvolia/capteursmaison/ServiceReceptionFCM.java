/*
 * Passes every Firebase push delivered to the app's messaging service straight to
 * GestionnaireMessage.traiterReceptionFCM, with the service itself as the context; nothing is
 * decoded here.
 */
package com.dalvolia.capteursmaison;

import androidx.annotation.NonNull;

import com.dalvolia.capteursmaison.metier.GestionnaireMessage;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Reçoit les messages push des capteurs envoyés par Firebase.
 */
public class ServiceReceptionFCM extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        GestionnaireMessage.traiterReceptionFCM(this, remoteMessage);
    }
}
