/*
 * Describes a sensor state by label, icon and band ints plus an error flag.
 */
package com.dalvolia.capteursmaison.metier.capteur;

public interface EtatCapteur {
    public int getLibelle();

    public int getIcone();

    public int getBande();

    public boolean estErreur();
}
