/*
 * Starts the main activity under Robolectric with native graphics and a 400 × 1000 dp screen, and
 * waits until its start-up refresh ends. It then draws the window's decor view into a bitmap saved
 * as target/capteurs-maison.png. Nothing here serves messages, so the screen shows whatever the
 * configured web service URL answers, or the error it causes.
 */
package com.dalvolia.capteursmaison;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvolia.capteursmaison.activity.principale.ActivityPrincipale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Commande de démarrage (README) : l'application dans son hôte Robolectric, rafraîchie depuis le
 * service web, puis l'écran écrit en PNG. Hors de la suite de tests ordinaire.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
public class LanceurCapteursMaison {
    @Test
    public void demarrer() throws Exception {
        ActivityPrincipale activite = Robolectric.buildActivity(ActivityPrincipale.class).setup().get();
        OutilsTest.attendreFinChargement(activite);

        View ecran = activite.getWindow().getDecorView();
        // Width and height come from the laid-out decor view; ARGB_8888 keeps an alpha channel.
        Bitmap image = Bitmap.createBitmap(ecran.getWidth(), ecran.getHeight(), Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(image));
        File fichier = new File("target/capteurs-maison.png");
        try (FileOutputStream sortie = new FileOutputStream(fichier)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, sortie);
        }
        System.out.println("Écran : " + fichier.getAbsolutePath());
    }
}
