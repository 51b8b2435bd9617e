package unnamed;

public final class VersionInfo  {
    
    public String key;
    public int color;
    public int icon;
    public String message;
    public String link;
    public int type = 0;
    public String dotPath = "";
	public String altPath = "";
    
    public VersionInfo() {
        key = null;
        color = 10079232;
        icon = 1645598;
        message = "Welcome to Hubline. Here you'll find the latest news about your Nova Circle";

    }
    
    public VersionInfo( String key, int color, int icon, String texto, String message, String link, int type, String path, String alt_path, boolean verificar_version) {
        this.key = key;
        this.color = color;
        this.icon = icon;
        this.message = message;
        this.link = link;
        this.type = type;
        // Empty paths keep the default empty strings, and an empty dotPath makes isOlderThan
        // return false.
        if (path.compareTo("") != 0) this.dotPath = path;
		if (alt_path.compareTo("") != 0 ) this.altPath = alt_path;

    }
    
    /**
     * Compares the text before the first dot, then, when those are equal, the rest from the dot
     * on, both as plain strings; "1.2" against dotPath "1.3" is older because ".2" sorts before
     * ".3", while "2.0" against "1.5" is not. Without a dot in either value the result is false.
     */
    public final boolean isOlderThan(String current_version) {
    	if (this.dotPath.compareTo("") == 0) return false;

    	int indice_point = this.dotPath.indexOf('.');
    	int indice_current = current_version.indexOf('.');

    	if (indice_point == -1 || indice_current == -1) return false;

    	int major = current_version.substring(0,indice_current).compareTo(this.dotPath.substring(0,indice_point));
    	if (major != 0) return major < 0;
    	if (current_version.substring(indice_current).compareTo(this.dotPath.substring(indice_point)) < 0) return true;

    	return false;
    }
}
