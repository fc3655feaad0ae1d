/*
 * Stand-in for the home web service (which the sensors post their messages to and the app reads
 * them from): the real service can't be had here. Serves, on GET /message, the messages of the
 * JSON file it is given (read again on each request), filtered by the app's four optional bounds
 * IDDebut, IDFin (ids, inclusive), dateHeureUTCDebut, dateHeureUTCFin (dates compared as instants,
 * inclusive), newest IDMessage first.
 *
 * Run: java stubs/ServiceWebCapteursMaison.java <messages.json> [port, 8088 by default]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceWebCapteursMaison {

    public static void main(String[] args) throws IOException {
        Path fichierMessages = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8088;
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/message", echange -> {
            try {
                repondre(echange, 200, filtrer(lireMessages(fichierMessages), lireParametres(echange.getRequestURI().getRawQuery())));
            } catch (RuntimeException e) {
                repondre(echange, 400, "{\"erreur\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}");
            }
        });
        serveur.start();
        System.out.println("ServiceWebCapteursMaison: http://127.0.0.1:" + port + "/message serving " + fichierMessages);
    }

    private static Map<String, String> lireParametres(String requete) {
        Map<String, String> parametres = new HashMap<>();
        if (requete != null) {
            for (String paire : requete.split("&")) {
                int egal = paire.indexOf('=');
                if (egal > 0) {
                    parametres.put(URLDecoder.decode(paire.substring(0, egal), StandardCharsets.UTF_8), URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parametres;
    }

    private static String filtrer(List<Map<String, String>> messages, Map<String, String> parametres) {
        Long iDDebut = parametres.containsKey("IDDebut") ? Long.valueOf(parametres.get("IDDebut")) : null;
        Long iDFin = parametres.containsKey("IDFin") ? Long.valueOf(parametres.get("IDFin")) : null;
        Instant debut = parametres.containsKey("dateHeureUTCDebut") ? instant(parametres.get("dateHeureUTCDebut")) : null;
        Instant fin = parametres.containsKey("dateHeureUTCFin") ? instant(parametres.get("dateHeureUTCFin")) : null;

        List<Map<String, String>> retenus = new ArrayList<>();
        for (Map<String, String> message : messages) {
            long iD = Long.parseLong(message.get("IDMessage"));
            Instant date = instant(sansGuillemets(message.get("dateHeureUTC")));
            if ((iDDebut == null || iD >= iDDebut) && (iDFin == null || iD <= iDFin)
                    && (debut == null || !date.isBefore(debut)) && (fin == null || !date.isAfter(fin))) {
                retenus.add(message);
            }
        }
        retenus.sort(Comparator.comparingLong((Map<String, String> message) -> Long.parseLong(message.get("IDMessage"))).reversed());

        StringBuilder json = new StringBuilder("[");
        for (Map<String, String> message : retenus) {
            json.append(json.length() > 1 ? ",\n" : "\n").append('{');
            int champ = 0;
            for (Map.Entry<String, String> entree : message.entrySet()) {
                json.append(champ++ > 0 ? ", " : "").append('"').append(entree.getKey()).append("\": ").append(entree.getValue());
            }
            json.append('}');
        }
        return json.append("\n]").toString();
    }

    private static Instant instant(String dateHeure) {
        return OffsetDateTime.parse(dateHeure).toInstant();
    }

    private static String sansGuillemets(String valeurJson) {
        return valeurJson.substring(1, valeurJson.length() - 1);
    }

    /**
     * Reads a JSON array of flat objects; each value is kept as its JSON text (string with its
     * quotes, number, true/false/null).
     */
    private static List<Map<String, String>> lireMessages(Path fichier) throws IOException {
        String texte = Files.readString(fichier, StandardCharsets.UTF_8);
        List<Map<String, String>> messages = new ArrayList<>();
        int[] position = {passerBlancs(texte, 0)};
        attendre(texte, position, '[');
        while (texte.charAt(position[0]) != ']') {
            attendre(texte, position, '{');
            Map<String, String> message = new LinkedHashMap<>();
            while (texte.charAt(position[0]) != '}') {
                String cle = sansGuillemets(lireValeur(texte, position));
                attendre(texte, position, ':');
                message.put(cle, lireValeur(texte, position));
                if (texte.charAt(position[0]) == ',') attendre(texte, position, ',');
            }
            attendre(texte, position, '}');
            messages.add(message);
            if (texte.charAt(position[0]) == ',') attendre(texte, position, ',');
        }
        return messages;
    }

    private static void attendre(String texte, int[] position, char attendu) {
        if (texte.charAt(position[0]) != attendu) {
            throw new IllegalArgumentException("JSON: '" + attendu + "' attendu à la position " + position[0]);
        }
        position[0] = passerBlancs(texte, position[0] + 1);
    }

    private static String lireValeur(String texte, int[] position) {
        int debut = position[0];
        int fin = debut;
        if (texte.charAt(debut) == '"') {
            fin = debut + 1;
            while (texte.charAt(fin) != '"') fin += texte.charAt(fin) == '\\' ? 2 : 1;
            fin++;
        } else {
            while (",}] \t\r\n".indexOf(texte.charAt(fin)) < 0) fin++;
        }
        position[0] = passerBlancs(texte, fin);
        return texte.substring(debut, fin);
    }

    private static int passerBlancs(String texte, int position) {
        while (position < texte.length() && Character.isWhitespace(texte.charAt(position))) position++;
        return position;
    }

    private static void repondre(HttpExchange echange, int code, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(code, octets.length);
        try (OutputStream sortie = echange.getResponseBody()) {
            sortie.write(octets);
        }
    }
}
