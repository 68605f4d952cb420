package mobi.zalmerix.Romano;

/**
 * Classe de gestion de configuration de l'app
 */
public class ConfEdition {
    public boolean showMoreApps;
    public boolean enableEstat;
    public boolean showVoteFor;
    public boolean forceMaxVolume;
}
