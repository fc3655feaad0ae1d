/*
 * Opens the local SQLite database that holds sensor messages in a single table. ContratMessage
 * gives other classes the table and column names to build their queries. The schema is created on
 * first open and rebuilt empty whenever the version constant rises.
 */
package com.dalvolia.capteursmaison.bdd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CapteursMaisonDatabaseHelper extends SQLiteOpenHelper {

    private static final String NOM_BASE_DE_DONNEES = "capteurs_maison.db";
    /**
     * Raising this number makes onUpgrade run on existing databases, which deletes every stored
     * message.
     */
    private static final int VERSION_BASE_DE_DONNEES = 3;

    // Rend publique la référence aux constantes de la base de données pour les autres classes appelantes.
    public static final class ContratMessage {

        private ContratMessage() {
        }

        public static final String NOM_TABLE = "message";

        public static final String COLONNE_ID_MESSAGE = "IDMessage";
        public static final String COLONNE_IDCAPTEUR = "IDCapteur";
        public static final String COLONNE_TYPE = "type";
        public static final String COLONNE_DATE_HEURE_UTC = "dateHeureUTC";
        public static final String COLONNE_DATE_HEURE_UTC_RECEPTION_SERVEUR = "dateHeureUTCReceptionServeur";
        public static final String COLONNE_DATE_HEURE_UTC_RECEPTION_LOCALE = "dateHeureUTCReceptionLocale";
        public static final String COLONNE_ETAT_VALEUR = "etatValeur";
        public static final String COLONNE_VALEUR = "valeur";

        /**
         * INTEGER PRIMARY KEY makes IDMessage the SQLite rowid. Local reception time, state and
         * value may be NULL, and the other columns may not.
         */
        static final String CREATE_TABLE = "CREATE TABLE " + NOM_TABLE + " ("
                + COLONNE_ID_MESSAGE + " INTEGER PRIMARY KEY, "
                + COLONNE_IDCAPTEUR + " INTEGER NOT NULL, "
                + COLONNE_TYPE + " INTEGER NOT NULL, "
                + COLONNE_DATE_HEURE_UTC + " TEXT NOT NULL, "
                + COLONNE_DATE_HEURE_UTC_RECEPTION_SERVEUR + " TEXT NOT NULL, "
                + COLONNE_DATE_HEURE_UTC_RECEPTION_LOCALE + " TEXT, "
                + COLONNE_ETAT_VALEUR + " INTEGER, "
                + COLONNE_VALEUR + " INTEGER)";
    }

    public CapteursMaisonDatabaseHelper(Context context) {
        super(context, NOM_BASE_DE_DONNEES, null, VERSION_BASE_DE_DONNEES);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ContratMessage.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps these drops from failing when a table is absent, and no rows are carried
        // over whatever oldVersion is.
        db.execSQL("DROP TABLE IF EXISTS valeur");
        db.execSQL("DROP TABLE IF EXISTS message");
        onCreate(db);
    }
}
