/*
 * Robolectric tests of Message. They cover building it from push data (a string map) and from a
 * web-service JSON object, and saving it to and reading it back from the app's message store.
 * donnees gives one valid message, and each test overrides only the fields it tests. Both
 * constructors must turn a time with an offset into UTC text. They must throw
 * MessageInvalideException for a missing sensor id, a non-numeric value or an unparsable date. The
 * store tests save messages in sequence and then query them, so each query depends on what the
 * earlier saves wrote.
 */
package com.dalvolia.capteursmaison.metier.modele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.dalvolia.capteursmaison.metier.modele.exception.MessageInvalideException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * The base is IDMessage 12, IDCapteur 2, type 2 and a +01:00 time, with no etatValeur or
     * valeur. The arguments are key-value pairs that replace or add entries. A null value keeps
     * the key mapped to null, which is how a missing field is simulated.
     */
    private static Map<String, String> donnees(String... clesValeurs) {
        Map<String, String> donnees = new HashMap<>();
        donnees.put("IDMessage", "12");
        donnees.put("IDCapteur", "2");
        donnees.put("type", "2");
        donnees.put("dateHeureUTC", "2026-12-11T10:00:00+01:00");
        donnees.put("dateHeureUTCReceptionServeur", "2026-12-11T09:00:01Z");
        for (int i = 0; i < clesValeurs.length; i += 2) {
            donnees.put(clesValeurs[i], clesValeurs[i + 1]);
        }
        return donnees;
    }

    @Test
    public void constructeurDepuisUnPush() throws Exception {
        // 10:00+01:00 must come out as 09:00:00Z: the offset is applied and the result is written
        // in UTC with seconds.
        Message message = new Message(application, donnees());
        assertEquals("2026-12-11T09:00:00Z", message.getDateHeureUtc());
        assertNull(message.getEtatValeur());
        assertNull(message.getValeur());
        assertEquals(Integer.valueOf(48), new Message(application, donnees("etatValeur", "1", "valeur", "48")).getValeur());

        // Each case breaks only one field of otherwise valid data, so the exception can come only
        // from that field.
        assertThrows(MessageInvalideException.class, () -> new Message(application, donnees("IDCapteur", null)));
        assertThrows(MessageInvalideException.class, () -> new Message(application, donnees("valeur", "quarante")));
        assertThrows(MessageInvalideException.class, () -> new Message(application, donnees("dateHeureUTC", "11/12/2026 10:00")));
    }

    @Test
    public void constructeurDepuisLeServiceWeb() throws Exception {
        JSONObject json = new JSONObject(donnees());
        // etatValeur is set to JSON null on purpose, and the assert below expects it read as no
        // value.
        json.put("etatValeur", JSONObject.NULL);
        Message message = new Message(application, json);
        assertEquals("2026-12-11T09:00:00Z", message.getDateHeureUtc());
        assertNull(message.getEtatValeur());
        assertNull(message.getValeur());

        assertThrows(MessageInvalideException.class, () -> new Message(application, new JSONObject(donnees("IDCapteur", null))));
        assertThrows(MessageInvalideException.class, () -> new Message(application, new JSONObject(donnees("valeur", "quarante"))));
        // Here the bad date is the server reception time, so the JSON constructor must parse that
        // field too.
        assertThrows(MessageInvalideException.class, () -> new Message(application, new JSONObject(donnees("dateHeureUTCReceptionServeur", "hier"))));
    }

    @Test
    public void secondEnregistrementGardeLaPremiereReceptionLocale() throws Exception {
        // The same IDMessage is saved twice. The second save must replace valeur (48 becomes 47)
        // but keep the local reception time from the first. The 5 ms pause makes a reception time
        // recorded again differ, so the assert would catch it.
        new Message(application, donnees("valeur", "48")).enregistrer();
        String premiereReception = Message.retournerMessageParID(application, 12).getDateHeureReceptionLocaleUtc();
        Thread.sleep(5);

        new Message(application, donnees("valeur", "47")).enregistrer();

        Message enregistre = Message.retournerMessageParID(application, 12);
        assertEquals(premiereReception, enregistre.getDateHeureReceptionLocaleUtc());
        assertEquals(Integer.valueOf(47), enregistre.getValeur());
    }

    @Test
    public void dernierMessageAvantUnIdentifiant() throws Exception {
        // Messages: 1 is type 1 and 3 comes from sensor 1. Message 4 is type 3, and 2 and 5 are
        // type 2 from sensor 2.
        new Message(application, donnees("IDMessage", "1", "type", "1")).enregistrer();
        new Message(application, donnees("IDMessage", "2")).enregistrer();
        new Message(application, donnees("IDMessage", "3", "IDCapteur", "1")).enregistrer();
        new Message(application, donnees("IDMessage", "4", "type", "3")).enregistrer();
        new Message(application, donnees("IDMessage", "5")).enregistrer();

        // With no bound, sensor 2's latest message is 5. Bound 5 gives 4 and bound 4 gives 2, so
        // the bound is exclusive and message 3 of sensor 1 is skipped whatever its ID. With type 2
        // and bound 5 the result is 2, since 4 is type 3. With bound 2 the only lower message is
        // type 1, so the result is null.
        assertEquals(5, Message.retournerDernierMessageDuCapteur(application, 2, null).getIDMessage());
        assertEquals(4, Message.retournerDernierMessageDuCapteur(application, 2, 5L).getIDMessage());
        assertEquals(2, Message.retournerDernierMessageDuCapteur(application, 2, 4L).getIDMessage());
        assertEquals(2, Message.retournerDernierMessageDuCapteurEtType(application, 2, 2, 5L).getIDMessage());
        assertNull(Message.retournerDernierMessageDuCapteurEtType(application, 2, 2, 2L));
    }
}
