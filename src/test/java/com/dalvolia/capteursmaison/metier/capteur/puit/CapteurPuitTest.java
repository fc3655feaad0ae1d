/*
 * Robolectric tests of the well sensor's computations on readings. They cover the level state from
 * one reading, the trend over one hour and the min/max range. A reading is a message dated some
 * minutes before now, with an etatValeur that is negative for an error and a valeur that may be
 * null. Lists are given newest first.
 */
package com.dalvolia.capteursmaison.metier.capteur.puit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CapteurPuitTest {
    private final Context contexte = RuntimeEnvironment.getApplication();

    /**
     * Every reading shares IDMessage 1 and the same sensor and type values; the tests vary only
     * age, etatValeur and valeur.
     */
    private Message valeur(long minutesAvant, Integer etatValeur, Integer valeur) {
        String dateHeure = Instant.now().minus(minutesAvant, ChronoUnit.MINUTES).toString();
        return new Message(contexte, 1, 2, 2, dateHeure, dateHeure, etatValeur, valeur);
    }

    @Test
    public void etatSelonLesSeuilsEtErreurs() {
        // The bounds fall at 60, 40 and 20: 60 gives BAS, 59 and 40 give MILIEU, 39 and 20 give
        // HAUT, and 19 gives INONDATION. A negative etatValeur or a null valeur gives
        // ERREUR_VALEUR even when the other field is fine.
        CapteurPuit capteurPuit = new CapteurPuit(contexte, GestionnaireCapteur.IDCAPTEUR_PUIT, GestionnaireCapteur.NOM_PUIT);
        assertEquals(EtatPuit.BAS, capteurPuit.determinerEtatValeur(valeur(0, 1, 60)));
        assertEquals(EtatPuit.MILIEU, capteurPuit.determinerEtatValeur(valeur(0, 1, 59)));
        assertEquals(EtatPuit.MILIEU, capteurPuit.determinerEtatValeur(valeur(0, 1, 40)));
        assertEquals(EtatPuit.HAUT, capteurPuit.determinerEtatValeur(valeur(0, 1, 39)));
        assertEquals(EtatPuit.HAUT, capteurPuit.determinerEtatValeur(valeur(0, 1, 20)));
        assertEquals(EtatPuit.INONDATION, capteurPuit.determinerEtatValeur(valeur(0, 1, 19)));
        assertEquals(EtatPuit.ERREUR_VALEUR, capteurPuit.determinerEtatValeur(valeur(0, -1, 50)));
        assertEquals(EtatPuit.ERREUR_VALEUR, capteurPuit.determinerEtatValeur(valeur(0, 1, null)));
    }

    /**
     * In the second case the newest valid reading is 45 at 1 minute, since 10 at 0 is an error.
     * The first valid one at least an hour older is 52 at 62 minutes, since 99 at 61 is an error,
     * so the trend is 45 - 52 = -7 and 30 at 120 is not used. In the first case 52 is only 58
     * minutes older, so the result is null.
     */
    @Test
    public void tendanceSurUneHeure() {
        // Sans lecture d'au moins une heure, pas de tendance
        assertNull(CapteurPuit.calculerTendance1h(Arrays.asList(valeur(1, 1, 45), valeur(59, 1, 52))));
        // Du plus récent au plus ancien ; les lectures en erreur sont ignorées
        assertEquals(Integer.valueOf(-7), CapteurPuit.calculerTendance1h(Arrays.asList(valeur(0, -1, 10), valeur(1, 1, 45), valeur(61, -1, 99), valeur(62, 1, 52), valeur(120, 1, 30))));
        // 55 against 52 sixty minutes earlier gives +3, so the sign is newer minus older.
        assertEquals(Integer.valueOf(3), CapteurPuit.calculerTendance1h(Arrays.asList(valeur(1, 1, 55), valeur(61, 1, 52))));
    }

    @Test
    public void plageDeValeurSansLesValeursManquantes() {
        // The reading with etatValeur -1 and no valeur is left out, so the range comes from 48, 71
        // and 55 only.
        CapteurPuit.PlageValeur plage = CapteurPuit.retournerPlageValeur(Arrays.asList(valeur(0, -1, null), valeur(1, 1, 48), valeur(2, 1, 71), valeur(3, 1, 55)));
        assertEquals(Integer.valueOf(48), plage.getMin());
        assertEquals(Integer.valueOf(71), plage.getMax());
    }
}
