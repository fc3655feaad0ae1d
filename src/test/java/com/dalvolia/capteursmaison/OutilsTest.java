package com.dalvolia.capteursmaison;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;

import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Aides des tests : le service web de stubs/ lancé sur le port de l'URL configurée, servant un
 * fichier de messages écrit par le test avec des dates relatives à maintenant.
 */
public final class OutilsTest {
    /**
     * Static, so a single stub process and a single messages file are shared by every test in the
     * JVM.
     */
    private static Process serviceWeb;
    private static Path fichierMessages;

    private OutilsTest() {
    }

    /** Écrit les messages servis (relus à chaque requête) et démarre le service web s'il ne tourne pas. */
    public static void servirMessages(String... messages) throws Exception {
        if (fichierMessages == null) {
            // Created once and rewritten on each call; the stub rereads it on each request, so it
            // never needs a restart.
            fichierMessages = Files.createTempFile("messages", ".json");
        }
        // With no argument this writes "[]", an empty message list.
        Files.write(fichierMessages, ("[" + String.join(",\n", messages) + "]").getBytes(StandardCharsets.UTF_8));
        if (serviceWeb == null || !serviceWeb.isAlive()) {
            // Taken from the app's own URL so the client reaches the stub unchanged. That URL
            // needs an explicit port, or getPort returns -1.
            int port = new URL(RuntimeEnvironment.getApplication().getString(R.string.urlWebservice)).getPort();
            // Runs the single-file stub source with the same JVM that runs the tests.
            serviceWeb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServiceWebCapteursMaison.java", fichierMessages.toString(), String.valueOf(port))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(new File("target/service-web.log")).start();
            // Polls up to about 300 × 100 ms = 30 s, and gives up at once if the process has died.
            for (int essai = 0; ; essai++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (essai > 300 || !serviceWeb.isAlive()) throw new IllegalStateException("service web de stubs/ non démarré", e);
                    Thread.sleep(100);
                }
            }
        }
    }

    public static void arreterServiceWeb() throws Exception {
        if (serviceWeb != null) {
            serviceWeb.destroy();
            // Waits for the exit so the port is free before a later start.
            serviceWeb.waitFor();
            serviceWeb = null;
        }
    }

    /** Un message JSON tel que le service web le renvoie, daté d'il y a minutesAvant minutes. */
    public static String message(long iDMessage, long iDCapteur, int type, long minutesAvant, Integer etatValeur, Integer valeur) {
        // Instant.toString gives ISO-8601 UTC ending in Z.
        String dateHeure = Instant.now().minus(Duration.ofMinutes(minutesAvant)).toString();
        // A null etatValeur or valeur is written as JSON null.
        return "{\"IDMessage\": " + iDMessage + ", \"IDCapteur\": " + iDCapteur + ", \"type\": " + type
                + ", \"dateHeureUTC\": \"" + dateHeure + "\", \"dateHeureUTCReceptionServeur\": \"" + dateHeure
                + "\", \"etatValeur\": " + etatValeur + ", \"valeur\": " + valeur + "}";
    }

    /** Attend qu'un rafraîchissement ou un chargement de l'historique soit terminé (barre de progression masquée). */
    public static void attendreFinChargement(Activity activite) throws InterruptedException {
        attendre(() -> activite.findViewById(R.id.progressBarChargement).getVisibility() == View.GONE);
    }

    /** Les notifications affichées par l'application. */
    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Les capteurs sont des singletons statiques : chaque test repart de l'application qu'il a. */
    public static void reinitialiserCapteurs() throws Exception {
        // These names must match the static fields of GestionnaireCapteur; renaming one there
        // makes getDeclaredField throw.
        for (String nom : new String[]{"capteurPorteGarage", "capteurPuit"}) {
            Field champ = GestionnaireCapteur.class.getDeclaredField(nom);
            champ.setAccessible(true);
            champ.set(null, null);
        }
    }

    /** Fait tourner la boucle principale jusqu'à ce que la condition soit vraie (travail en arrière-plan). */
    public static void attendre(BooleanSupplier condition) throws InterruptedException {
        // 20 s limit. Idling the main looper on each pass delivers callbacks posted by background
        // work.
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) throw new AssertionError("délai dépassé");
            Thread.sleep(20);
        }
    }
}
