/*
 * Binds a list of sensor messages to RecyclerView rows, one row per message. setMessages swaps in
 * the whole list and rebinds every row, and onBindViewHolder hands each message to the holder's
 * lier. lier picks a label, a colour and an optional icon from the message type and, for value
 * messages, from the state that the sensor derives for that value. Each row shows the sensor's
 * date and time with the label on its main line, and the server and local reception times in UTC
 * below.
 */
package com.dalvolia.capteursmaison.activity.principale;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvolia.capteursmaison.R;
import com.dalvolia.capteursmaison.metier.GestionnaireCapteur;
import com.dalvolia.capteursmaison.metier.capteur.Capteur;
import com.dalvolia.capteursmaison.metier.capteur.EtatCapteur;
import com.dalvolia.capteursmaison.metier.modele.Message;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

public class AdaptateurHistorique extends RecyclerView.Adapter<AdaptateurHistorique.ViewHolderHistorique> {

    // dd/MM en tête pour repérer le jour ; dates affichées en UTC
    private static final DateTimeFormatter FORMATEUR_DIAGNOSTIC =
            DateTimeFormatter.ofPattern("dd/MM HH:mm:ss").withZone(ZoneOffset.UTC);

    /**
     * Starts empty, so getItemCount returns 0 until setMessages is called.
     */
    private List<Message> messages = Collections.emptyList();

    /**
     * Keeps the given list reference and calls notifyDataSetChanged, which rebinds every visible
     * row instead of updating single items.
     */
    public void setMessages(List<Message> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolderHistorique onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself, but the parent is
        // still passed so the layout params declared in item_historique are applied.
        View vue = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_historique, parent, false);
        return new ViewHolderHistorique(vue);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderHistorique holder, int position) {
        holder.lier(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolderHistorique extends RecyclerView.ViewHolder {

        private final TextView textViewLigne;
        private final TextView textViewSousLigne;

        ViewHolderHistorique(@NonNull View itemView) {
            super(itemView);
            textViewLigne = itemView.findViewById(R.id.textViewLigneHistorique);
            textViewSousLigne = itemView.findViewById(R.id.textViewSousLigneHistorique);
        }

        /**
         * Colour starts at on_surface and the icon at null, and each branch below may override
         * them, so a heartbeat row keeps both defaults.
         */
        void lier(Message message) {
            Context contexte = itemView.getContext();
            Capteur capteur = GestionnaireCapteur.retournerInstanceCapteur(contexte, message.getIDCapteur());
            int couleur = ContextCompat.getColor(contexte, R.color.on_surface);
            Integer icone = null;
            String libelle;

            if (message.getType() == Message.TYPE_DEMARRAGE) {
                // Message de démarrage : les codes 2 et 4 signalent un redémarrage sur erreur
                Integer codeReset = message.getValeur();
                // A null reset code counts as no error, so that startup row gets the reboot icon
                // in the warning colour.
                boolean erreur = codeReset != null && (codeReset == Capteur.TYPE_DEMARRAGE_REDEMARRAGE_LOGICIEL || codeReset == Capteur.TYPE_DEMARRAGE_WATCHDOG);
                libelle = contexte.getString(R.string.historiqueDemarrage);
                if (erreur) {
                    icone = R.drawable.erreur;
                    couleur = ContextCompat.getColor(contexte, R.color.status_error);
                } else {
                    icone = R.drawable.reboot;
                    couleur = ContextCompat.getColor(contexte, R.color.status_warning);
                }
            } else if (message.getType() == Message.TYPE_HEARTBEAT) {
                libelle = contexte.getString(R.string.historiqueHeartbeat);
            } else {
                // For value messages the sensor turns the message into a state, and only a state
                // that reports an error sets the error icon and colour.
                EtatCapteur etat = capteur.determinerEtatValeur(message);
                boolean erreur = etat.estErreur();
                // The well sensor shows its raw value through a format string while it is not in
                // error, and every other case shows the state's own label.
                if (message.getIDCapteur() == GestionnaireCapteur.IDCAPTEUR_PUIT && !erreur) {
                    libelle = contexte.getString(R.string.historiqueValeurPuit, message.getValeur());
                } else {
                    libelle = contexte.getString(etat.getLibelle());
                }
                if (erreur) {
                    icone = R.drawable.erreur;
                    couleur = ContextCompat.getColor(contexte, R.color.status_error);
                }
            }

            String dateHeure = Capteur.formaterDateHeureUtc(message.getDateHeureUtc());
            textViewLigne.setText(dateHeure + "  —  " + libelle);
            textViewLigne.setTextColor(couleur);
            // Rows are recycled, so the else branch must clear any icon left by an earlier
            // message. The tint reuses the text colour so that icon and text match.
            if (icone != null) {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textViewLigne, icone, 0, 0, 0);
                TextViewCompat.setCompoundDrawableTintList(textViewLigne, ColorStateList.valueOf(couleur));
            } else {
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textViewLigne, 0, 0, 0, 0);
            }

            // A missing reception time shows as "?" instead of failing.
            textViewSousLigne.setText(contexte.getString(R.string.historiqueSousLigneDates,
                    formaterDiagnostic(message.getDateHeureReceptionServeurUtc()),
                    formaterDiagnostic(message.getDateHeureReceptionLocaleUtc())));
        }

        /**
         * Instant.parse expects an ISO-8601 instant and throws DateTimeParseException on anything
         * else. The formatter's UTC zone is what lets it print an Instant, which has no date
         * fields without a zone.
         */
        private static String formaterDiagnostic(String dateIso) {
            return dateIso != null ? FORMATEUR_DIAGNOSTIC.format(Instant.parse(dateIso)) : "?";
        }
    }
}
