/*
 * Fetches sensor messages from the house web service over HTTP and turns the JSON array it returns
 * into Message objects. The URL starts from the urlWebservice string resource. One connection is
 * opened, the whole body is read as UTF-8, and the connection is closed before any parsing starts.
 * An unreachable host or a non-2xx status becomes an IOException that names the URL, while
 * malformed JSON fails later, during parsing.
 */
package com.dalvolia.capteursmaison.webservice;

import android.content.Context;
import android.net.Uri;

import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.modele.Message;

import org.json.JSONArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Client du service web de la maison, qui renvoie les messages des capteurs en JSON.
 */
public class ClientWebservice {
    /**
     * Used for both the connect and the read timeout, so each phase can wait up to 10 s.
     */
    private static final int DELAI_MAX_MILLISECONDES = 10000;

    private ClientWebservice() {
    }

    /**
     * Requête synchrone (hors thread principal) ; chaque borne non nulle est envoyée en paramètre,
     * les messages sont rendus dans l'ordre du service web.
     */
    public static List<Message> recupererMessage(Context contexte, Long iDDebut, Long iDFin, String dateHeureUtcDebut, String dateHeureUtcFin) throws Exception {
        Uri.Builder constructeurUrl = Uri.parse(contexte.getString(R.string.urlWebservice)).buildUpon();
        // Each bound is optional and the builder encodes it; with only iDDebut = 5 the query is
        // just ?IDDebut=5.
        if (iDDebut != null) constructeurUrl.appendQueryParameter("IDDebut", iDDebut.toString());
        if (iDFin != null) constructeurUrl.appendQueryParameter("IDFin", iDFin.toString());
        if (dateHeureUtcDebut != null) constructeurUrl.appendQueryParameter("dateHeureUTCDebut", dateHeureUtcDebut);
        if (dateHeureUtcFin != null) constructeurUrl.appendQueryParameter("dateHeureUTCFin", dateHeureUtcFin);
        String url = constructeurUrl.build().toString();

        StringBuilder reponse = new StringBuilder();
        HttpURLConnection connexion = (HttpURLConnection) new URL(url).openConnection();
        try {
            int codeHttp;
            try {
                connexion.setConnectTimeout(DELAI_MAX_MILLISECONDES);
                connexion.setReadTimeout(DELAI_MAX_MILLISECONDES);
                // getResponseCode is what actually connects and sends the request, so both
                // timeouts must be set before it.
                codeHttp = connexion.getResponseCode();
            } catch (IOException e) {
                throw new IOException("Service web injoignable (" + url + ") : " + e.getMessage(), e);
            }
            // Any status outside 200–299, such as 404 or 500, stops here before the body is read.
            if (codeHttp < 200 || codeHttp > 299) {
                throw new IOException("Le service web a répondu HTTP " + codeHttp + " (" + url + ")");
            }
            try (BufferedReader lecteur = new BufferedReader(new InputStreamReader(connexion.getInputStream(), StandardCharsets.UTF_8))) {
                String ligne;
                while ((ligne = lecteur.readLine()) != null) {
                    reponse.append(ligne).append('\n');
                }
            }
        } finally {
            // Reached after success and after every failure above, including the status check.
            connexion.disconnect();
        }

        // An empty array yields an empty list.
        JSONArray tableauMessages = new JSONArray(reponse.toString());
        List<Message> messages = new ArrayList<>();
        for (int i = 0; i < tableauMessages.length(); i++) {
            messages.add(new Message(contexte, tableauMessages.getJSONObject(i)));
        }
        return messages;
    }
}
