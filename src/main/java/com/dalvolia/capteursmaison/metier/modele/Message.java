/*
 * Models one sensor message and stores it in the local SQLite table "message", reached through the
 * database helper held by the application object. A message is built from a string map or a JSON
 * object, both of which normalise the two timestamps to UTC instant strings, or from a cursor row,
 * which keeps the stored text as is. Every read or write of the table holds the shared static
 * VERROU lock. When a message is saved, a local reception time that is already stored is kept, so
 * saving the same message again leaves it unchanged.
 */
package com.dalvolia.capteursmaison.metier.modele;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalvolia.capteursmaison.ApplicationCapteursMaison;
import com.dalvolia.capteursmaison.bdd.CapteursMaisonDatabaseHelper;
import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.modele.exception.MessageInvalideException;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class Message {
	public static final int TYPE_DEMARRAGE = 1;
	public static final int TYPE_VALEUR = 2;
	public static final int TYPE_HEARTBEAT = 3;
	/**
	 * Age limit in days used by supprimerMessageAncien to compute its deletion cutoff.
	 */
	public static final int NB_JOUR_MESSAGE_CONSERVE = 7;
	/**
	 * Lock held by every method that touches the table. Java monitors are reentrant, so
	 * enregistrerMultiple can call enregistrer, which calls retournerMessageParID, without
	 * blocking itself.
	 */
	public static final Object VERROU = new Object();
	private final Context context;
	private final long IDMessage;
	private final long IDCapteur;
	private final int type;
	private final String dateHeureUTC;
	private final String dateHeureUTCReceptionServeur;
	/**
	 * Not final because enregistrer sets it at save time. A cursor supplies it directly, while
	 * map- and JSON-built messages leave it null until they are saved.
	 */
	private String dateHeureUTCReceptionLocale;
	private final Integer etatValeur;
	private final Integer valeur;

	/**
	 * Keeps only the application context. Timestamps are stored exactly as passed, without
	 * normalisation, and the local reception time stays null.
	 */
	public Message(Context context, long IDMessage, long IDCapteur, int type, String dateHeureUTC, String dateHeureUTCReceptionServeur, Integer etatValeur, Integer valeur) {
		this.context = context.getApplicationContext();
		this.IDMessage = IDMessage;
		this.IDCapteur = IDCapteur;
		this.type = type;
		this.dateHeureUTC = dateHeureUTC;
		this.dateHeureUTCReceptionServeur = dateHeureUTCReceptionServeur;
		this.etatValeur = etatValeur;
		this.valeur = valeur;
	}

	/**
	 * Every key except etatValeur and valeur is required. A missing key makes requireNonNull
	 * throw, and that error or any parse error is wrapped in MessageInvalideException. The
	 * fallback text covers causes that carry no message.
	 */
	public Message(Context context, Map<String, String> donneeMap) throws MessageInvalideException {
		this.context = context.getApplicationContext();
		try {
			this.IDMessage = Long.parseLong(Objects.requireNonNull(donneeMap.get("IDMessage")));
			this.IDCapteur = Long.parseLong(Objects.requireNonNull(donneeMap.get("IDCapteur")));
			this.type = Integer.parseInt(Objects.requireNonNull(donneeMap.get("type")));
			// The string must carry an explicit offset. For example, an offset of +01:00 yields
			// the instant one hour earlier, written with a trailing Z.
			this.dateHeureUTC = normaliserDateHeureUtc(Objects.requireNonNull(donneeMap.get("dateHeureUTC")));
			this.dateHeureUTCReceptionServeur = normaliserDateHeureUtc(Objects.requireNonNull(donneeMap.get("dateHeureUTCReceptionServeur")));
			String enonceEtatValeur = donneeMap.get("etatValeur");
			String enonceValeur = donneeMap.get("valeur");
			this.etatValeur = enonceEtatValeur != null ? Integer.parseInt(enonceEtatValeur) : null;
			this.valeur = enonceValeur != null ? Integer.parseInt(enonceValeur) : null;
		} catch (Exception e) {
			throw new MessageInvalideException(Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"), e);
		}
	}

	/**
	 * getLong, getInt and getString throw when a required key is missing or mistyped, and the
	 * catch wraps that error. etatValeur and valeur become null when they are absent or JSON null.
	 */
	public Message(Context context, JSONObject messageObjetJson) throws MessageInvalideException {
		this.context = context.getApplicationContext();
		try {
			this.IDMessage = messageObjetJson.getLong("IDMessage");
			this.IDCapteur = messageObjetJson.getLong("IDCapteur");
			this.type = messageObjetJson.getInt("type");
			this.dateHeureUTC = normaliserDateHeureUtc(messageObjetJson.getString("dateHeureUTC"));
			this.dateHeureUTCReceptionServeur = normaliserDateHeureUtc(messageObjetJson.getString("dateHeureUTCReceptionServeur"));
			this.etatValeur = messageObjetJson.isNull("etatValeur") ? null : messageObjetJson.getInt("etatValeur");
			this.valeur = messageObjetJson.isNull("valeur") ? null : messageObjetJson.getInt("valeur");
		} catch (Exception e) {
			throw new MessageInvalideException(Objects.requireNonNullElse(e.getMessage(), "Erreur sans description"), e);
		}
	}

	/**
	 * The cursor must already sit on a row. getColumnIndexOrThrow throws if the query did not
	 * select a named column, so callers query with all columns.
	 */
	public Message(Context context, Cursor cursor) {
		this.context = context.getApplicationContext();
		IDMessage = cursor.getLong(cursor.getColumnIndexOrThrow("IDMessage"));
		IDCapteur = cursor.getLong(cursor.getColumnIndexOrThrow("IDCapteur"));
		type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		dateHeureUTC = cursor.getString(cursor.getColumnIndexOrThrow("dateHeureUTC"));
		dateHeureUTCReceptionServeur = cursor.getString(cursor.getColumnIndexOrThrow("dateHeureUTCReceptionServeur"));
		int index_dateHeureUTCReceptionLocale = cursor.getColumnIndexOrThrow("dateHeureUTCReceptionLocale");
		dateHeureUTCReceptionLocale = cursor.isNull(index_dateHeureUTCReceptionLocale) ? null : cursor.getString(index_dateHeureUTCReceptionLocale);
		int index_EtatValeur = cursor.getColumnIndexOrThrow("etatValeur");
		etatValeur = cursor.isNull(index_EtatValeur) ? null : cursor.getInt(index_EtatValeur);
		int index_Valeur = cursor.getColumnIndexOrThrow("valeur");
		valeur = cursor.isNull(index_Valeur) ? null : cursor.getInt(index_Valeur);
	}

	/**
	 * Converts any offset to UTC, so stored values share the format of the Instant.now() strings
	 * that the queries compare against as text.
	 */
	private static String normaliserDateHeureUtc(String dateHeureUtc) {
		return OffsetDateTime.parse(dateHeureUtc).toInstant().toString();
	}

	public void enregistrer() {
		synchronized (VERROU) {
			Message messageBDD = retournerMessageParID(context, IDMessage);
			// Reuses the reception time already saved for this IDMessage, if there is one;
			// otherwise it stamps the current instant. The value is also left on this object.
			dateHeureUTCReceptionLocale = messageBDD != null && messageBDD.getDateHeureReceptionLocaleUtc() != null ? messageBDD.getDateHeureReceptionLocaleUtc() : Instant.now().toString();
			Log.d("capteursMaison", "Enregistrement message IDMessage=" + IDMessage + " IDCapteur=" + IDCapteur + " type=" + type + " : dateHeureUTC=" + dateHeureUTC + " / dateHeureUTCReceptionLocale=" + dateHeureUTCReceptionLocale);
			SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
			ContentValues valeurs = new ContentValues();
			valeurs.put("IDMessage", IDMessage);
			valeurs.put("IDCapteur", IDCapteur);
			valeurs.put("type", type);
			valeurs.put("dateHeureUTC", dateHeureUTC);
			valeurs.put("dateHeureUTCReceptionServeur", dateHeureUTCReceptionServeur);
			valeurs.put("dateHeureUTCReceptionLocale", dateHeureUTCReceptionLocale);
			// ContentValues stores a null Integer as SQL NULL, which the cursor constructor reads
			// back as null.
			valeurs.put("etatValeur", etatValeur);
			valeurs.put("valeur", valeur);
			// CONFLICT_REPLACE deletes any row that clashes on a unique constraint and inserts
			// this one in its place, so the reception time chosen above carries over.
			db.insertWithOnConflict("message", null, valeurs, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}

	/**
	 * Takes the context of the first message to reach the database, so an empty list returns
	 * early. All saves run in one transaction. If any save throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every row.
	 */
	public static void enregistrerMultiple(List<Message> messages) {
		if (messages.isEmpty()) {
			return;
		}
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(messages.get(0).context).getWritableDatabase();
			db.beginTransaction();
			try {
				for (Message message : messages) {
					message.enregistrer();
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	private static CapteursMaisonDatabaseHelper getDatabaseHelper(Context context) {
		// Throws ClassCastException if the application object is not ApplicationCapteursMaison.
		return ((ApplicationCapteursMaison) context.getApplicationContext()).getDatabaseHelper();
	}

	public String getDateHeureUtc() {
		return dateHeureUTC;
	}

	public String getDateHeureReceptionServeurUtc() {
		return dateHeureUTCReceptionServeur;
	}

	public String getDateHeureReceptionLocaleUtc() {
		return dateHeureUTCReceptionLocale;
	}

	public Integer getEtatValeur() {
		return etatValeur;
	}

	public long getIDCapteur() {
		return IDCapteur;
	}

	public long getIDMessage() {
		return IDMessage;
	}

	public int getType() {
		return type;
	}

	public Integer getValeur() {
		return valeur;
	}

	/**
	 * Returns the highest-ID message of the sensor, or null if it has none. With IDMessageAvant =
	 * 50, only IDs below 50 qualify, so the caller gets the message just before ID 50.
	 */
	public static Message retournerDernierMessageDuCapteur(Context context, long IDCapteur, Long IDMessageAvant) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			try (Cursor cursor = db.query("message", null, "IDCapteur = ?" + (IDMessageAvant != null ? " AND IDMessage < ?" : ""), IDMessageAvant != null ? new String[]{String.valueOf(IDCapteur), String.valueOf(IDMessageAvant)} : new String[]{String.valueOf(IDCapteur)}, null, null, "IDMessage DESC", "1")) {
				return cursor.moveToFirst() ? new Message(context, cursor) : null;
			}
		}
	}

	public static Message retournerDernierMessageDuCapteurEtType(Context context, long IDCapteur, int type) {
		return retournerDernierMessageDuCapteurEtType(context, IDCapteur, type, null);
	}

	public static Message retournerDernierMessageDuCapteurEtType(Context context, long IDCapteur, int type, Long IDMessageAvant) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			String IDMessageAvantWhere = IDMessageAvant != null ? " AND IDMessage < ?" : "";
			// The argument array is sized 2 or 3 so that it matches the number of placeholders in
			// the WHERE clause.
			String[] IDMessageAvantWhereArgs = new String[IDMessageAvant != null ? 3 : 2];
			IDMessageAvantWhereArgs[0] = String.valueOf(IDCapteur);
			IDMessageAvantWhereArgs[1] = String.valueOf(type);
			if (IDMessageAvant != null) {
				IDMessageAvantWhereArgs[2] = String.valueOf(IDMessageAvant);
			}
			try (Cursor cursor = db.query("message", null, "IDCapteur = ? AND type = ?" + IDMessageAvantWhere, IDMessageAvantWhereArgs, null, null, "IDMessage DESC", "1")) {
				return cursor.moveToFirst() ? new Message(context, cursor) : null;
			}
		}
	}

	public static Long retournerIDDernierMessage(Context context) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			// MAX over an empty table still returns one row, holding NULL. The isNull check turns
			// that into a null result instead of 0.
			try (Cursor cursor = db.rawQuery("SELECT MAX(IDMessage) FROM message", null)) {
				return !cursor.moveToFirst() || cursor.isNull(0) ? null : cursor.getLong(0);
			}
		}
	}

	public static Message retournerMessageParID(Context context, long IDMessage) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			try (Cursor cursor = db.query("message", null, "IDMessage = ?", new String[]{String.valueOf(IDMessage)}, null, null, null)) {
				return cursor.moveToFirst() ? new Message(context, cursor) : null;
			}
		}
	}

	public static List<Message> retournerMessageParIDCapteur(Context context, long IDCapteur) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			List<Message> listeMessage = new ArrayList<>();
			try (Cursor cursor = db.query("message", null, "IDCapteur = ?", new String[]{String.valueOf(IDCapteur)}, null, null, "IDMessage DESC")) {
				while (cursor.moveToNext()) {
					listeMessage.add(new Message(context, cursor));
				}
			}
			return listeMessage;
		}
	}

	/**
	 * Keeps only TYPE_VALEUR messages, newest first. dateHeureUTC is compared as text, so the
	 * bound must use the same UTC instant format as the stored values.
	 */
	public static List<Message> retournerMessageParIDCapteurDepuis(Context context, long IDCapteur, String dateHeureUTC) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			List<Message> listeMessage = new ArrayList<>();
			String whereClause = "IDCapteur = ?" + " AND type = ?" + " AND dateHeureUTC >= ?";
			try (Cursor cursor = db.query("message", null, whereClause, new String[]{String.valueOf(IDCapteur), String.valueOf(TYPE_VALEUR), dateHeureUTC}, null, null, "IDMessage DESC")) {
				while (cursor.moveToNext()) {
					listeMessage.add(new Message(context, cursor));
				}
			}
			return listeMessage;
		}
	}

	public static List<Message> retournerMessageErreurAvertissementSysteme(Context context) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getReadableDatabase();
			List<Message> listeMessage = new ArrayList<>();
			String dateLimiteUtc = Instant.now().minus(24, ChronoUnit.HOURS).toString();
			// Matches startup messages, plus value messages whose state is not LECTURE_OK, from
			// the last 24 hours. A value row with a NULL etatValeur makes <> unknown, so that row
			// is excluded.
			String whereClause = "(type = ? OR ( type = ?  AND etatValeur <> ?)) AND dateHeureUTC >= ?";
			String[] whereArgs = new String[]{String.valueOf(TYPE_DEMARRAGE), String.valueOf(TYPE_VALEUR), String.valueOf(Capteur.ETAT_VALEUR_LECTURE_OK), dateLimiteUtc};
			try (Cursor cursor = db.query("message", null, whereClause, whereArgs, null, null, "IDMessage DESC")) {
				while (cursor.moveToNext()) {
					listeMessage.add(new Message(context, cursor));
				}
			}
			return listeMessage;
		}
	}

	public void supprimer() {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
			// Deletes by IDMessage only. A message with no stored row deletes nothing.
			db.delete("message", "IDMessage = ?", new String[]{String.valueOf(IDMessage)});
		}
	}

	public static void supprimerMessageAncien(Context context) {
		synchronized (VERROU) {
			SQLiteDatabase db = getDatabaseHelper(context).getWritableDatabase();
			// The cutoff is now minus seven days, as an Instant string. Rows whose dateHeureUTC is
			// lexically earlier are removed, apart from the ones the subquery keeps.
			String dateSuppression = Instant.now().minus(NB_JOUR_MESSAGE_CONSERVE, ChronoUnit.DAYS).toString();
			// Conserve le dernier message de démarrage de chaque capteur ainsi que le dernier message reçu
			db.delete("message", "dateHeureUTC < ? AND IDMessage NOT IN (SELECT MAX(IDMessage) FROM message WHERE type = ? GROUP BY IDCapteur UNION SELECT MAX(IDMessage) FROM message)", new String[]{dateSuppression, String.valueOf(TYPE_DEMARRAGE)});
		}
	}

	/**
	 * True only when this ID is exactly one more than the highest stored ID. For example, with a
	 * stored maximum of 41, message 42 gives true. An empty table gives false, and a message that
	 * is already saved is itself the maximum, so it also gives false.
	 */
	public boolean verifierMessageSuivantDernier() {
		synchronized (VERROU) {
			Long iDDernierMessage = retournerIDDernierMessage(context);
			return iDDernierMessage != null && iDDernierMessage + 1 == IDMessage;
		}
	}
}
