/*
 * Runs message retrieval off the main thread and feeds new messages to GestionnaireCapteur. Manual
 * refresh and history loading run on a shared executor and post their success or error callback to
 * the main looper. FCM reception parses the payload, then either stores the message directly or
 * fetches the gap since the last stored id. Each fetch-and-store step here runs inside
 * synchronized (Message.VERROU), so these steps never interleave, while sensor analysis runs after
 * the lock is released.
 */
package com.dalvolia.capteursmaison.metier;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.dalvolia.capteursmaison.metier.modele.Message;
import com.dalvolia.capteursmaison.metier.modele.exception.MessageInvalideException;
import com.dalvolia.capteursmaison.webservice.ClientWebservice;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class GestionnaireMessage {
    /**
     * Cached pool: a new thread is created when all are busy, and idle threads are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void traiterDemandeRecuperationManuelle(Context contexte, Runnable actionSucces, Consumer<Exception> actionErreur) {
        Log.d("capteursMaison", "début traitement demande de récupération manuelle");
        EXECUTOR.execute(() -> {
            try {
                recupererNouveauxMessages(contexte);
                // Posting to the main looper lets the callback touch the UI; the error path posts
                // the same way, so the caller gets one of the two callbacks on the main thread.
                new Handler(Looper.getMainLooper()).post(actionSucces);
            } catch (Exception e) {
                Log.e(
                        "capteursMaison",
                        "Erreur durant la récupération manuelle des messages : " + Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"),
                        e
                );
                new Handler(Looper.getMainLooper()).post(() -> actionErreur.accept(e));
            }
        });
    }

    public static void traiterDemandeHistorique(Context contexte, Consumer<List<Message>> actionSucces, Consumer<Exception> actionErreur) {
        EXECUTOR.execute(() -> {
            try {
                // Start of the window: now minus NB_JOUR_MESSAGE_CONSERVE days, as an ISO-8601 UTC
                // string from Instant.toString.
                String dateHeureUtcDebut = Instant.now().minus(Message.NB_JOUR_MESSAGE_CONSERVE, ChronoUnit.DAYS).toString();
                List<Message> messages;
                synchronized (Message.VERROU) {
                    messages = ClientWebservice.recupererMessage(contexte, null, null, dateHeureUtcDebut, null);
                    // History messages are stored but not passed to GestionnaireCapteur, so they
                    // raise no startup or connection notifications.
                    Message.enregistrerMultiple(messages);
                }
                new Handler(Looper.getMainLooper()).post(() -> actionSucces.accept(messages));
            } catch (Exception e) {
                Log.e(
                        "capteursMaison",
                        "Erreur durant le chargement de l'historique : " + Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"),
                        e
                );
                new Handler(Looper.getMainLooper()).post(() -> actionErreur.accept(e));
            }
        });
    }

    public static void traiterReceptionFCM(Context contexte, RemoteMessage remoteMessage) {
        try {
            // Parsing runs on the calling thread; an invalid payload throws
            // MessageInvalideException, is logged below, and nothing is scheduled.
            Message message = new Message(contexte, remoteMessage.getData());

            EXECUTOR.execute(() -> {
                try {
                    List<Message> listeMessagesTrouves = new ArrayList<>();
                    synchronized (Message.VERROU) {
                        // If the message follows the last stored one it is saved alone; otherwise
                        // the range from the last stored id plus one up to this message's id is
                        // fetched, with no lower bound when nothing is stored yet.
                        if (message.verifierMessageSuivantDernier()) {
                            message.enregistrer();
                            listeMessagesTrouves.add(message);
                        } else {
                            Long iDDernierMessage = Message.retournerIDDernierMessage(contexte);
                            listeMessagesTrouves = recupererMessage(contexte, iDDernierMessage != null ? iDDernierMessage + 1 : null, message.getIDMessage());
                        }
                    }
                    // Analysis runs outside the lock, so notification work does not hold up other
                    // fetches.
                    GestionnaireCapteur.analyserMessageRecu(contexte, listeMessagesTrouves);
                } catch (Exception e) {
                    Log.e(
                            "capteursMaison",
                            "Erreur durant le traitement de la réception FCM : " + Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"),
                            e
                    );
                }
            });
        } catch (MessageInvalideException e) {
            Log.e(
                    "capteursMaison",
                    "Message FCM invalide reçu : " + Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"),
                    e
            );
        } catch (Exception e) {
            Log.e(
                    "capteursMaison",
                    "Erreur durant le traitement de la réception FCM : " + Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"),
                    e
            );
        }
    }

    /**
     * Throws to its caller; the manual refresh path turns that into the error callback. Example:
     * last stored id 41 asks for ids from 42 with no upper bound.
     */
    public static void recupererNouveauxMessages(Context contexte) throws Exception {
        List<Message> listeMessagesTrouves;
        synchronized (Message.VERROU) {
            Long iDDernierMessage = Message.retournerIDDernierMessage(contexte);
            listeMessagesTrouves = recupererMessage(contexte, iDDernierMessage != null ? iDDernierMessage + 1 : null, null);
        }
        GestionnaireCapteur.analyserMessageRecu(contexte, listeMessagesTrouves);
    }

    private static List<Message> recupererMessage(Context contexte, Long iDDebut, Long iDFin) throws Exception {
        // Storing follows fetching inside the caller's lock, so no other locked block here can
        // read the last stored id between the two.
        List<Message> messages = ClientWebservice.recupererMessage(contexte, iDDebut, iDFin, null, null);
        Message.enregistrerMultiple(messages);
        return messages;
    }
}
