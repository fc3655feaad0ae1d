/*
 * Draws a line chart of float values over a horizontal grid, with integer labels in a strip on the
 * left. Callers set the scale, the threshold and the grid line count, then pass values through
 * rafraichir or rafraichirDepuisMessageValeur. Each setter stores its field and calls invalidate,
 * and onDraw rebuilds the grid and the curve from the current fields. Every vertical position goes
 * through convertirEnY, so grid lines, labels and curve share one value-to-pixel mapping.
 */
package com.dalvolia.capteursmaison.activity.principale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dalvolia.capteursmaison.metier.modele.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphiqueHistorique24HPuit extends View {

    // dp  — épaisseur de la courbe principale
    private static final float EPAISSEUR_COURBE_DP = 2f;
    // dp  — épaisseur des lignes de la grille
    private static final float EPAISSEUR_GRILLE_DP = 1f;
    // dp  — épaisseur de la ligne de seuil
    private static final float EPAISSEUR_SEUIL_DP = 2f;
    // dp  — largeur de la zone réservée aux labels à gauche de la courbe
    private static final float LARGEUR_ZONE_LABELS_DP = 28f;
    // dp  — marge entre le bord gauche et le texte des labels
    private static final float MARGE_LABEL_DP = 4f;
    // sp  — taille de la police des labels
    private static final float TAILLE_TEXTE_SP = 10f;

    private final Paint peintureCourbe = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peintureGrille = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peintureSeuil = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint peintureTexte = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each draw, and onDraw resets it before rebuilding so points from an earlier frame
     * do not accumulate.
     */
    private final Path cheminCourbe = new Path();

    private List<Float> valeurs = Collections.emptyList();
    private float valeurMin = 0;
    private float valeurMax = 100;
    /**
     * Nullable: null turns off threshold highlighting in dessinerGrille.
     */
    private Float valeurSeuil = 20f;
    private int nombreLignesGrille = 6;

    /**
     * Field initializers run after the View constructor, so getResources is already usable here.
     * The dp sizes become pixels when multiplied by density.
     */
    private final float densite = getResources().getDisplayMetrics().density;
    private final float largeurZoneLabels = LARGEUR_ZONE_LABELS_DP * densite;
    private final float margeLabel = MARGE_LABEL_DP * densite;
    // Demi-hauteur du texte plus 2dp, pour que les labels des lignes extrêmes restent visibles
    private final float margeVerticale;

    public GraphiqueHistorique24HPuit(Context contexte, AttributeSet attributs) {
        super(contexte, attributs);

        // Text size uses scaledDensity so labels follow the user's font scale, while line widths
        // use plain density.
        float densiteTexte = getResources().getDisplayMetrics().scaledDensity;

        peintureCourbe.setStyle(Paint.Style.STROKE);
        peintureCourbe.setStrokeWidth(EPAISSEUR_COURBE_DP * densite);
        peintureCourbe.setStrokeJoin(Paint.Join.ROUND);
        peintureCourbe.setStrokeCap(Paint.Cap.ROUND);
        peintureCourbe.setColor(Color.parseColor("#80d3e7"));

        peintureGrille.setStyle(Paint.Style.STROKE);
        peintureGrille.setStrokeWidth(EPAISSEUR_GRILLE_DP * densite);
        peintureGrille.setColor(Color.parseColor("#3f484b"));
        peintureGrille.setAlpha(51);

        peintureSeuil.setStyle(Paint.Style.STROKE);
        peintureSeuil.setStrokeWidth(EPAISSEUR_SEUIL_DP * densite);
        peintureSeuil.setColor(Color.parseColor("#FFB95F"));

        peintureTexte.setColor(Color.parseColor("#bec8cb"));
        peintureTexte.setTextSize(TAILLE_TEXTE_SP * densiteTexte);
        peintureTexte.setTextAlign(Paint.Align.LEFT);

        // 2dp de marge sous la ligne du haut et au-dessus de celle du bas
        margeVerticale = (peintureTexte.descent() - peintureTexte.ascent()) / 2f + 2f * densite;
    }

    public void setEchelle(float min, float max) {
        valeurMin = min;
        valeurMax = max;
        invalidate();
    }

    public void setSeuil(Float seuil) {
        valeurSeuil = seuil;
        invalidate();
    }

    public void setNombreLignesGrille(int nombre) {
        nombreLignesGrille = nombre;
        invalidate();
    }

    public void rafraichir(List<Float> valeurs) {
        this.valeurs = valeurs;
        invalidate();
    }

    // Ne garde que les messages de valeur, en parcourant la liste à l'envers.
    public void rafraichirDepuisMessageValeur(List<Message> messages) {
        // The backward walk makes the last message in the list the leftmost point. Value messages
        // with a null value are skipped, and other types never contribute.
        List<Float> valeursFloat = new ArrayList<>();
        for (int index = messages.size() - 1; index >= 0; index--) {
            Message message = messages.get(index);
            if (message.getType() == Message.TYPE_VALEUR && message.getValeur() != null) {
                valeursFloat.add(message.getValeur().floatValue());
            }
        }
        rafraichir(valeursFloat);
    }

    /**
     * valeurMin lands at the top margin and valeurMax at hauteurTotale minus the margin, since
     * canvas y grows downward. Example: height 200, margin 10, scale 0 to 100 and value 50 give 10
     * + 180 × 50 / 100 = 100. An empty range is replaced by 1 so the division stays defined.
     */
    private float convertirEnY(float valeur, float hauteurTotale) {
        float etendue = (valeurMax - valeurMin) == 0 ? 1f : (valeurMax - valeurMin);
        float margeLibre = hauteurTotale - 2 * margeVerticale;
        return margeVerticale + margeLibre * (valeur - valeurMin) / etendue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float largeurCourbe = getWidth() - largeurZoneLabels;
        float hauteur = getHeight();

        // The grid is drawn before the early return, so it appears even when there is no data.
        dessinerGrille(canvas, largeurCourbe, hauteur);

        // A single point would make the x step below divide by zero, so at least two are needed.
        if (valeurs.size() < 2) {
            return;
        }

        cheminCourbe.reset();
        for (int index = 0; index < valeurs.size(); index++) {
            // Points are spread evenly from the strip edge to the right edge. Example: strip 28,
            // curve width 300 and 4 values give x = 28, 128, 228, 328.
            float x = largeurZoneLabels + index * largeurCourbe / (valeurs.size() - 1);
            float y = convertirEnY(valeurs.get(index), hauteur);
            if (index == 0) {
                cheminCourbe.moveTo(x, y);
            } else {
                cheminCourbe.lineTo(x, y);
            }
        }
        canvas.drawPath(cheminCourbe, peintureCourbe);
    }

    private void dessinerGrille(Canvas canvas, float largeurCourbe, float hauteur) {
        // Example: scale 0 to 100 with six lines gives line values 0, 20, 40, 60, 80, 100. With a
        // threshold of 20, the second line takes the threshold paint.
        for (int index = 0; index < nombreLignesGrille; index++) {
            // On s'assure que la première ligne est au minimum et la dernière au maximum
            float valeurLigne = valeurMin + (valeurMax - valeurMin) * index / (nombreLignesGrille - 1);
            float y = convertirEnY(valeurLigne, hauteur);

            // The threshold is highlighted only when it matches a grid value within 0.01. A
            // threshold that falls between two lines gets no line of its own.
            boolean estSeuil = valeurSeuil != null && Math.abs(valeurLigne - valeurSeuil) < 0.01f;
            float xFin = largeurZoneLabels + largeurCourbe;
            canvas.drawLine(largeurZoneLabels, y, xFin, y,
                    estSeuil ? peintureSeuil : peintureGrille);

            // The cast truncates toward zero, so 12.5 shows as 12.
            String etiquette = String.valueOf((int) valeurLigne);
            // Centrage vertical du texte sur la ligne
            float yLabel = y - (peintureTexte.descent() + peintureTexte.ascent()) / 2f;
            // ascent is negative and descent positive, so subtracting half their sum lowers the
            // baseline just enough to centre the glyphs on y.
            canvas.drawText(etiquette, margeLabel, yLabel, peintureTexte);
        }
    }
}
